/*
 * Exits the JVM with status 0 as soon as a listened-to window starts closing.
 */
package diagram.test;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ExitListener extends WindowAdapter{
  public void windowClosing(WindowEvent e){
    System.exit(0);
  }
}
