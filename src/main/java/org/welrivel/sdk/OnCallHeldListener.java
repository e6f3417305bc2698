package org.welrivel.sdk;

public interface OnCallHeldListener
{
    void onCallHeld(HoldState state);

    enum HoldState
    {
        NONE(0),
        LOCAL_HOLD(1),
        REMOTE_HOLD(2);

        private final int value;

        HoldState(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /** Any value that is not a hold state reads as NONE, never null. */
        public static HoldState getByValue(int value)
        {
            for (HoldState state : values())
                if (state.value == value)
                    return state;
            return NONE;
        }
    }
}
