package Sav.Z;

/* The switch that stops the running statements of its connections. */
public class Commutator {

  /**
   * Volatile so that a flag set on another thread is seen by running statements.
   */
  volatile boolean off;

  public boolean isOff() {
    return off;
  }

  public void setOff(boolean flag) {
    off = flag;
  }

}
