package com.wm.lang.ns;

/**
 * The input and output records of a service; either may be null.
 */
public class NSSignature {

    private NSRecord input;
    private NSRecord output;

    public NSSignature(NSRecord input, NSRecord output) {
        this.input = input;
        this.output = output;
    }

    public NSRecord getInput() {
        return input;
    }

    public NSRecord getOutput() {
        return output;
    }

    public void setInput(NSRecord input) {
        this.input = input;
    }

    public void setOutput(NSRecord output) {
        this.output = output;
    }
}
