/*
 * Long-press handler for the meLayout side of a message row. It takes the row's screen rect,
 * clamps its top to lastOffset and shows the activity's options popup there. It then stores the
 * message body, the current number and the message id in SendMessageActivity's static fields.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.Gravity;
import android.view.View;

final class MessageMenuLongClickListener implements View.OnLongClickListener {
    final SendMessageActivity.MessageAdapter adapter;
    final SendMessageActivity.MessageRowHolder viewHolder;
    final String messageBody;
    final Long messageId;

    MessageMenuLongClickListener(SendMessageActivity.MessageAdapter messageAdapter, SendMessageActivity.MessageRowHolder holder, String body, Long id) {
        adapter = messageAdapter;
        viewHolder = holder;
        messageBody = body;
        messageId = id;
    }

    @Override
    public final boolean onLongClick(View view) {
        adapter.activity.popupRect = SendMessageActivity.getScreenRect(viewHolder.meLayout);
        // Example: a rect top of 40 with lastOffset 120 becomes 120, so the popup never sits above
        // that offset.
        if (adapter.activity.popupRect.top < adapter.activity.lastOffset) {
            adapter.activity.popupRect.top = adapter.activity.lastOffset;
        }
        // x is the rect's left edge plus popupMargin, unlike the heLayout handler, which uses the
        // right edge.
        adapter.activity.optionsPopup.showAtLocation(viewHolder.meMessage, Gravity.NO_GRAVITY, adapter.activity.popupRect.left + adapter.activity.popupMargin, adapter.activity.popupRect.top + adapter.activity.popupYOffset);
        SendMessageActivity.composeText = messageBody;
        SendMessageActivity.pendingNumber = SendMessageActivity.currentNumber;
        // These statics are overwritten on every long press, so they hold only the latest message.
        SendMessageActivity.pendingTimestamp = messageId;
        // Returning false leaves the long press unconsumed, so the view may still deliver a click
        // when the finger lifts.
        return false;
    }
}
