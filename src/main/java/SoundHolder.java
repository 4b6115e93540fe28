import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the sound resources, /id.wav, while sound is enabled.
 */
public final class SoundHolder implements PlayerListener {
  public static SoundHolder player = new SoundHolder();

  public final void play(int id, boolean enabled) {
    if (!enabled) {
      return;
    }
    try {
      Player sound = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
      sound.addPlayerListener(this);
      sound.start();
    } catch (Exception e) {
      // Without an audio line the game goes on silently.
    }
  }

  public final void playerUpdate(Player sound, String event, Object data) {
    if (PlayerListener.END_OF_MEDIA.equals(event)) {
      sound.close();
    }
  }
}
