/*
 * Timer task that, on each run, wakes a thread waiting on the given Env's monitor.
 */
import java.util.TimerTask;

public final class NotifyTask extends TimerTask
{
  private Env game;

  public NotifyTask(Env game)
  {
    this.game = game;
  }

  public final void run()
{
  synchronized (game)
  {
    game.notify();
  }
}
}
