package com.lanroto.SDK2;

/**
 * Holds the adaptation mode used for audio sync.
 *
 */
public class Settings {
    /**
     * AudioSyncPlayer reads this for the controller branch, gain and maxLag.
     */
    public static final AdaptMode mode = AdaptMode.Stochastic_Gradient_Change_Det;
}
