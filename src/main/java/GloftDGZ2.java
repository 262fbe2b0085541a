/*
 * MIDlet entry point: startApp creates the GameCanvas once, shows it and runs it on a new thread,
 * and later calls only show it again. destroyApp asks the canvas to exit before calling
 * notifyDestroyed, and pauseApp does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDGZ2 extends MIDlet {

   static GloftDGZ2 instance;
   
   static GameCanvas canvas;
   
   static Display display;
   
   
   public GloftDGZ2 ()
   {
    instance = this;
    }
   
   
   public final void startApp ()
   {
       
      if ( null == display )
         display = Display.getDisplay ( this );
      if ( null == canvas )
      {
         canvas = new GameCanvas ();
         display.setCurrent ( canvas );
         new Thread ( canvas ).start ();
        
      }
      // resume a game
      else
         display.setCurrent ( canvas );
   }
   
   public final void pauseApp()
   {   
   } // end of public void pauseApp()
   
   public final void destroyApp ( boolean unconditional)
   {
      if ( null != canvas )
         GameCanvas.requestExit ();
      
      notifyDestroyed ();
   }
   
   }
