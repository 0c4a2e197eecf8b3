/*
 * Lists the audio sync controller modes; each holds a gain, 1 unless given, plus fixed window and
 * lag limits.
 */
package com.lanroto.SDK2;

public enum AdaptMode {
    P(1), None, Stochastic_Gradient(1), Stochastic_Gradient_Change_Det(10);

    public final int window = 10;
    public float gain = 1;
    public final int maxLag = 500;
    
    private AdaptMode() {}
    
    private AdaptMode(float gain) {
        this.gain = gain; 
    }
   
}
