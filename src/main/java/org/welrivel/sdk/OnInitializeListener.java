package org.welrivel.sdk;

public interface OnInitializeListener
{
    void onInitializeState(InitializeState state, String message);

    enum InitializeState
    {
        SUCCESS(1);

        private final int value;

        InitializeState(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /** The state sent under this value, or null for an unknown one. */
        public static InitializeState valueOf(int value)
        {
            for (InitializeState state : values())
                if (state.value == value)
                    return state;
            return null;
        }
    }
}
