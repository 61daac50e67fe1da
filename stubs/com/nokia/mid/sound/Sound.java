/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. The phone's
 * speaker is not rebuilt: the sound keeps what it is given, and play prints one line
 * naming the sound's format and size.
 */
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;
    private int type;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
        this.type = type;
    }

    /**
     * The loop count is ignored here; the Nokia Sound repeats the sound that many times, 0 meaning
     * endlessly.
     */
    public void play(int loops)
    {
        System.out.println("Sound: play format " + type + (type == 5 ? " (WAV), " : " (tone), ") + data.length + " bytes");
    }
}
