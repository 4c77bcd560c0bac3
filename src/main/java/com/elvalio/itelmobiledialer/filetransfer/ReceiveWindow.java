package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

/** A class to represent a window of data chunks to be received. */
public final class ReceiveWindow {
    private Slot[] slots;
    private int head, tail; // Slot numbers of head & tail
    private int current; // current slot to advance
    private int remaining;
    private int size;
    private int segmentBase; // Base of current segment.

    /**
     * Instatiates a new receive window with a given base segment and size.
     * Chunks of a file is received into the slots of the window.
     * A chunk is identified by its sequenceId. sequenceId is mapped to a slot
     * before marking received.
     */

    public ReceiveWindow(int baseSegment, int windowSize) {
        // Allocate all possible slots first
        slots = new Slot[windowSize];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot();
        }
        reset(baseSegment, windowSize);
    }
    private synchronized void reset(int baseSegment, int windowSize) {
        segmentBase = baseSegment;
        head = 0;
        tail = windowSize - 1;
        current = head;
        remaining = windowSize;
        size = windowSize;
        if (slots.length == 1) {
            slots[0].prev = -1;
            slots[0].next = -2;
            slots[0].received = false;
        } else {
            // loop over the slots and link them as a doubly linked list
            for (int i = 0; i < windowSize; i++) {
                slots[i].received = false;

                if (i == head) {
                    slots[i].prev = -1;
                    slots[i].next = i + 1;
                } else if (i == tail) {
                    slots[i].prev = i - 1;
                    slots[i].next = -2;
                } else {
                    slots[i].prev = i - 1;
                    slots[i].next = i + 1;
                }
            }
        }
    }

    private final class Slot {
        public boolean received;
        public int next, prev;

        public Slot() {
            received = false;
            next = prev = 0;
        }
    }

    private synchronized int getSize() {
        return size;
    }

    public final synchronized int getHead() {
        return head;
    }

    public final synchronized void markReceived(int sequenceId) {
        if(sequenceId / 32768 < segmentBase) {
            Log.d("WindowDebug","SequenceId from old segment so returning. The id :" + sequenceId);
            return;
        }

        int mappedSlot = sequenceId - (segmentBase * 32768);

        remaining--;

        slots[mappedSlot].received = true;

        if (mappedSlot == head && mappedSlot == tail) {
            // Do nothing
        } else if (mappedSlot == head) {
            slots[slots[mappedSlot].next].prev = -1;
            head = slots[mappedSlot].next;
        } else if (mappedSlot == tail) {
            slots[slots[mappedSlot].prev].next = -2;
            tail = slots[mappedSlot].prev;
        } else if (mappedSlot <= head && mappedSlot >= tail) {
            // Do nothing
        } else {
            slots[slots[mappedSlot].next].prev = slots[mappedSlot].prev;
            slots[slots[mappedSlot].prev].next = slots[mappedSlot].next;
        }
    }

    public final synchronized void resize(int baseSegment, int windowSize) {
        if (windowSize <= slots.length) {
            reset(baseSegment, windowSize);
        } else {
            throw new ArrayIndexOutOfBoundsException(
                    "The new size must be less or equal to the initialized one");
        }
    }

    public final synchronized void resetCurrent() {
        current = head;
    }

    public final synchronized boolean isReceived(int sequenceId) {

        if(sequenceId / 32768 < segmentBase) {
            Log.d("WindowDebug", "SequenceId from old segment so returning. The id :" + sequenceId);
            return true;
        }

        int mappedSlot = sequenceId - (segmentBase * 32768);

        if (mappedSlot < 0 || mappedSlot >= getSize()) {
            Log.d("WindowDebug","This sequenceId should not yet been received :| ");
            return true;
        }
        return slots[mappedSlot].received;
    }

    public final synchronized int advanceCurrent() {
        current = slots[current].next;
        return current;
    }

    public final synchronized int getRemaining() {
        return remaining;
    }

}
