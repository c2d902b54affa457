/*
 * Plays one sound at a time through a shared static Player. Game code calls requestSound, which
 * stores a sound index and sets a pending flag. The thread started by the constructor polls that
 * flag and calls playPending. playPending checks priority, a 300 ms gap, the enable table and the
 * volume, then stops the current player, loads the bytes and starts a new player. soundCurr holds
 * the index that was last started, or -1 for none.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable
{
	/**
	 * Builds the player without starting it, so the caller must start it. When the bytes are not
	 * cached, the pack must already be open. A failure is only printed.
	 */
	public static final void loadSound(int sound)
	{
		try
		{
			if (! soundEnable[sound])
				return;
			if (soundData == null)
				soundData = new byte[19][] ;
			// A sound Renderer.loadAllSounds has read is not read from the pack again.
			if (soundData[sound] == null)
			{
				Renderer.seekTo(sound);
				int size = Renderer.entrySizes[sound];
				soundData[sound] = new byte[size];
				Renderer.readBytes(soundData[sound],size);
			}
			String contentType = "audio/amr" ;
			// These indices are played as MIDI and every other index as AMR; for example, sound 9
			// uses audio/amr.
			if ((sound == 0) || (sound == 1) ||(sound == 2) ||(sound == 5) ||(sound == 6)  ||(sound == 18) ||(sound == 7) ||(sound == 3)||(sound == 4)||(sound == 8))
			{
				contentType="audio/midi" ;
			}
			player = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), contentType);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("MIDI LOAD EXCEPTION : ").append(exception).toString());
		}
	}

	public static final void requestSound(int sound,int loops)
	{
		// A request for sound 0 is dropped while 0 or 3 is current.
		if((sound == 0) && ((soundCurr == 0) || (soundCurr == 3)))
		{
			return;
		}
		// Only the latest request survives, because a second call before the worker runs
		// overwrites the first.
		soundRequest = sound;
		requestPending = true;
	}

	public static final void stopSound()
	{
		int current = soundCurr;
		if (current == -1)
			return;
		try
		{
			// Above PREFETCHED is STARTED, so a running player is stopped before its resources
			// are released.
			if (player.getState() > Player.PREFETCHED)
			{
				player.stop();
				player.deallocate();
			}
			// This branch is reached only for a player that was prefetched but never started,
			// since a stopped player is already REALIZED after the deallocate above.
			if (player.getState() == Player.PREFETCHED)
			{
				player.deallocate();
			}
			player.close();
			player = null;
			System.gc();
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("Sound stop exception").append(current).append(" ").append(exception).toString());
		}
		// The current index is cleared even when stopping throws.
		soundCurr = -1;
	}

	/**
	 * Equal priority may interrupt. For example, soundPrio[5]=4 beats soundPrio[3]=0, so 5 can cut
	 * off 3, but 3 cannot cut off 5. An idle current sound always yields.
	 */
	public static final boolean canPlayOver(int sound, int current)
	{
		if(sound == -1)
			return false;
		if(!isSoundActive(current))
			return true;
		if(soundPrio[sound] >= soundPrio[current])
			return true;
		else
			return false;
	}

	public static final void playPending()
	{
		requestPending = false;
		// Read once: the game thread may post the next request while this one is loading.
		int request = soundRequest;
		if(!canPlayOver(request, soundCurr))
		{
			return;
		}
		// Sounds 5 and 6 skip the throttle. For example, if a start happened at 1000 ms, a request
		// for 9 at 1200 ms is discarded, because the pending flag is already cleared.
		if((System.currentTimeMillis() - lastStartTime < 300L) && (request != 5) && ( request!= 6))
		{
			return;
		}
		try
		{
			if (! soundEnable[request])
				return;
			if (Renderer.soundLevel == 0)
				return;
			if((request >= 0) && (request < 19))
			{
				if((request == soundCurr)&&(player!=null)&&(player.getState() == Player.STARTED))
				{
					System.out.println("this Sound is playing");
					return;
				}
				stopSound();
				// The pack reader is the game thread's too: it is opened here only for a sound
				// not read ahead.
				boolean fromPack = (soundData == null) || (soundData[request] == null);
				if (fromPack)
					Renderer.openResource("/BGM.pak");
				loadSound(request);
				if (fromPack)
					Renderer.closeResource();
				// Current before the start, so that stopSound closes a player whose start fails.
				soundCurr = request;
				System.gc();
				// A loop count of 1 plays the sound once.
				player.setLoopCount(1);
				player.start();
				System.out.println("Sound is started");
				lastStartTime = System.currentTimeMillis();
			}
		}
		catch(Exception exception)
		{
			System.out.println("Sound exception");
		}
	}

	public final void run()
	{
		// The guard is per instance, so each new SoundPlayer starts its own polling thread.
		if(threadStarted)
		{
			return;
		}
		threadStarted = true;
		// Worker loop: plays the queued sound request when one is pending
		do
		{
			if(requestPending)
			{
				playPending();
			}
			try
			{
				Thread.yield();
			}
			catch(Exception exception) { }
		} while(true);
	}

	/**
	 * This is true only when the player is STARTED and the given index is the one last started.
	 */
	public static final boolean isSoundActive(int sound)
	{
		if(sound == -1)
			return false;
		if(player == null)
			return false;
		if (player.getState() == Player.STARTED)
		{
			if(sound == soundCurr)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public static final boolean isPlaying()
	{
		if(soundCurr != -1)
			if(isSoundActive(soundCurr))
				return true;
		return false;
	}

	public SoundPlayer()
	{
		requestPending = false;
		new Thread(this).start();
	}

	public static int soundCurr = -1;
	public boolean threadStarted = false;
	public static boolean requestPending = false;
	public static int soundRequest;
	public static long lastStartTime = 0L;
	public static byte soundData[][];
	/**
	 * Both tables are indexed by sound number, with 19 entries each.
	 */
	public static boolean soundEnable[] ={true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true};
	/**
	 * A higher value wins over a lower one.
	 */
	public static byte soundPrio[] = { 
	           1,1,1,0 ,0 ,4,4, 0,3,2,2,1,3,3,0,3,0,3,3};
	public static Player player;
}
