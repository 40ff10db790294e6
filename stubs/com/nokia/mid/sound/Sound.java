// Stand-in for the Nokia UI API's Sound, which the phone itself provides. The game's tunes are
// blank placeholders, so there is nothing to play.
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;
    
    public Sound(byte[] data, int type)
    {
    }
    
    public void play(int loop)
    {
    }
}
