/*
 * Long-press handler for the heLayout side of a message row. It records the row's screen rect in
 * the activity's anchorRect, clamps its top to lastOffset and shows the shared options popup
 * beside it. It then stores the message body, the current number and the message id in
 * SendMessageActivity's static fields, as the meLayout handler does.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.Gravity;
import android.view.View;

final class MessagePopupLongClickListener implements View.OnLongClickListener {
    final SendMessageActivity.MessageAdapter adapter;
    final SendMessageActivity.MessageRowHolder viewHolder;
    final String messageBody;
    final Long messageId;

    MessagePopupLongClickListener(SendMessageActivity.MessageAdapter messageAdapter, SendMessageActivity.MessageRowHolder holder, String body, Long id) {
        adapter = messageAdapter;
        viewHolder = holder;
        messageBody = body;
        messageId = id;
    }

    @Override
    public final boolean onLongClick(View view) {
        adapter.activity.anchorRect = SendMessageActivity.getScreenRect(viewHolder.heLayout);
        // Example: a top of 30 with lastOffset 100 becomes 100 before the popup is placed.
        if (adapter.activity.anchorRect.top < adapter.activity.lastOffset) {
            adapter.activity.anchorRect.top = adapter.activity.lastOffset;
        }
        // No gravity, so x and y are absolute. x is the rect's right edge plus popupXOffset, and y
        // is the clamped top plus popupYOffset.
        adapter.activity.optionsPopup.showAtLocation(viewHolder.heMessage, Gravity.NO_GRAVITY, adapter.activity.anchorRect.right + adapter.activity.popupXOffset, adapter.activity.anchorRect.top + adapter.activity.popupYOffset);
        // Each long press overwrites these shared statics with this row's values.
        SendMessageActivity.composeText = messageBody;
        SendMessageActivity.pendingNumber = SendMessageActivity.currentNumber;
        SendMessageActivity.pendingTimestamp = messageId;
        // false leaves the event unconsumed, so a click may still follow.
        return false;
    }
}
