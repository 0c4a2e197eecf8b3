package com.lanroto.SDK2;

// the TapDetector's tap detection state machine in words
enum TapPhase {
    /**
     * These names are sent as the state query value and logged as tap_state.
     */
    PRE, // haven't yet seen the tap (still waiting)
    IN, // haven't yet seen the tap end (it's happening now)
    POST, // saw normal tap, plus the tap ended
    BAD, // a wacky/scratchy tap we should throw out
};
