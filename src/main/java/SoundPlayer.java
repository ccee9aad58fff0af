/*
 * Holds one media Player per sound resource, with the content type guessed from the file
 * extension. playSound loops a sound and playOnce plays it once; both stop every player first and
 * apply the shared volume. pauseSounds records which players were running and stops them, and
 * resumeSounds restarts those. initSounds must run before any other call.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
  private static Player players[];
  private static int count;
  
  private static int volume = 0;
  private static int resumeStates[];
  
  
 
  public static void initSounds(String src[], int vol)
  {
  // count is set to the number of sources and bounds every later loop.
  players = new Player[count = src.length];
     InputStream in = null;
     for (int i=0; i < count; i++){
      
        try {
	        in = new Object().getClass().getResourceAsStream(src[i]);
	        String type = null;
            if (src[i].endsWith("wav")) {
                type ="audio/x-wav";
            }
            else if (src[i].endsWith("jts")) {
                type="audio/x-tone-seq";
            }
            else if (src[i].endsWith("mid")) {
                type ="audio/midi";
            }
            else if (src[i].endsWith("amr")) {
                type ="audio/amr";
            }
            else if (src[i].endsWith("qcp")) {
                type ="audio/vnd.qcelp";
            }
			else {
				// type stays null here, and createPlayer is still called with it.
				System.out.println("Cannot guess content type from URL: " + src[i]);
			}
			
            players[i] = Manager.createPlayer(in, type);
            players[i].prefetch();
            players[i].realize();  
        }
        catch (Exception ex) 
		{
		  System.out.println("SoundPlayer.InitialiseSounds() error = " + ex);
		}
     }
	 setVolume(vol);
  }

  public static void playSound(int i, int t)
  {
	// Only indexes 0 and 1 are played; higher indexes return silently, and t is not used.
	if(i > 1) return;
	
     try 
	 {  
		 // A player that is already started is left alone, so repeated calls do not restart it.
		 if(players[i].getState() != Player.STARTED)
		 {
		   stopSounds();
	       VolumeControl vc = (VolumeControl) (players[i].getControl("VolumeControl"));
	       vc.setLevel(volume);
		   
		   // A loop count of -1 repeats the sound until it is stopped.
		   players[i].setLoopCount(-1);
		   players[i].start();
		 
		 }
		 

     }
      catch (Exception ex)
      {
	    System.out.println("SoundPlayer.playSound(int i) error = " + ex);
      }
  }
  
  public static void playOnce(int i)
  {
	if(i > 1) return;
	
     try 
	 {  
		 stopSounds();
	     VolumeControl vc = (VolumeControl) (players[i].getControl("VolumeControl"));
	     vc.setLevel(volume);
		 
		 players[i].setLoopCount(1);
		 players[i].start();
     }
      catch (Exception ex)
      {
	    System.out.println("SoundPlayer.playOnce(int i) error = " + ex);
      }
  }
  
  public static void setVolume(int vol)
  {
  volume = vol;
  
     for (int i=0; i < count; i++){
      // Players that failed to load are null and are skipped here.
      if (players[i] == null) continue;
      VolumeControl vc = (VolumeControl) (players[i].getControl("VolumeControl"));
	  vc.setLevel(volume);
     }
  }
  
  public static int getVolume()
  {
  return volume;
  }
  
 public static void stopSound(int i)
  {
      try 
	  {
         players[i].stop();
      }
      catch(Exception ex)
      {
       System.out.println("SoundPlayer.stopSound() error = 0:::" + ex);
      }
  }
 
  public static void pauseSounds()
  {
		// resumeStates holds a player's own index if it was started, and -1 otherwise.
		resumeStates = new int[count];
	   for (int i=0; i < count; i++){
		resumeStates[i] = -1;  
	   }
           try 
		   {
	   for (int i=0; i < count; i++){
		   if(players[i].getState() == Player.STARTED)
		   {
		   resumeStates[i] = i;
               players[i].stop();
           }
		   else
		   resumeStates[i] = -1;
	   }
           }
           catch(Exception ex)
           {
             System.out.println("SoundPlayer.stopSounds() error = " + ex);
		 }
  }
  public static void resumeSounds()
  {
  
  // Must follow pauseSounds. Because playSound stops every player first, only the highest recorded
  // index is left playing.
  for (int i=0; i < count; i++){
     if (resumeStates[i] != -1)
	  playSound(resumeStates[i], -1);
  }
  }
  
  public static void stopSounds()
  {
	  try 
	  {
    // An exception from one player ends the loop, so later players are not stopped.
    for (int i=0; i < count; i++){
		 players[i].stop();
    }
      }
      catch(Exception ex)
      {
      System.out.println("SoundPlayer.stopSounds() error = " + ex);
      }
  }
}
