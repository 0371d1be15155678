/*
 * Holds one immutable set of radio settings; every with-method returns a new instance that copies
 * all fields except the changed one. Channel and frequency follow frequency = 5000 + 5 × channel
 * only through withChannel and withFrequencyMhz; the full constructor accepts any pair.
 */
package com.jalvabex.odin;

/**
 * Immutable snapshot of the radio configuration parameters.
 */
public final class RadioConfig {
    public static final int DEFAULT_FREQUENCY_MHZ = 5805;
    /**
     * (5805 - 5000) / 5 = 161.
     */
    public static final int DEFAULT_CHANNEL        = (DEFAULT_FREQUENCY_MHZ - 5000) / 5;
    public static final int DEFAULT_BANDWIDTH_MHZ  = 20;
    public static final int DEFAULT_TX_POWER       = 56;

    public final int    channel;
    public final int    frequencyMhz;
    public final int    bandwidthMhz;
    public final int    txPower;
    /** Path to the key file, or null if not set. */
    public final String keyPath;

    public RadioConfig() {
        this(DEFAULT_CHANNEL, DEFAULT_FREQUENCY_MHZ, DEFAULT_BANDWIDTH_MHZ, DEFAULT_TX_POWER, null);
    }

    public RadioConfig(int channel, int frequencyMhz, int bandwidthMhz, int txPower, String keyPath) {
        this.channel      = channel;
        this.frequencyMhz = frequencyMhz;
        this.bandwidthMhz = bandwidthMhz;
        this.txPower      = txPower;
        this.keyPath      = keyPath;
    }

    /** Returns a new config with the specified channel (frequency updated accordingly). */
    public RadioConfig withChannel(int newChannel) {
        // No range check: channel 36 gives 5180, and a negative channel gives a frequency below
        // 5000.
        int freq = 5000 + 5 * newChannel;
        return new RadioConfig(newChannel, freq, bandwidthMhz, txPower, keyPath);
    }

    /** Returns a new config with the specified frequency (channel updated if valid). */
    public RadioConfig withFrequencyMhz(int freq) {
        // Integer division truncates, so 5182 maps to channel 36. A frequency outside 5180–5900,
        // such as 2412, keeps the old channel, and the pair then no longer fits the formula.
        int ch = (freq >= 5180 && freq <= 5900) ? (freq - 5000) / 5 : channel;
        return new RadioConfig(ch, freq, bandwidthMhz, txPower, keyPath);
    }

    public RadioConfig withBandwidthMhz(int bw) {
        return new RadioConfig(channel, frequencyMhz, bw, txPower, keyPath);
    }

    public RadioConfig withTxPower(int pwr) {
        return new RadioConfig(channel, frequencyMhz, bandwidthMhz, pwr, keyPath);
    }

    public RadioConfig withKeyPath(String path) {
        return new RadioConfig(channel, frequencyMhz, bandwidthMhz, txPower, path);
    }

    @Override
    public String toString() {
        return "RadioConfig{ch=" + channel + " freq=" + frequencyMhz
                + "MHz bw=" + bandwidthMhz + "MHz pwr=" + txPower
                + " key=" + keyPath + "}";
    }
}
