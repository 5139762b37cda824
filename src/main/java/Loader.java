import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

//
// Loads video segments in background
//
// Status values:
//   loading = 0
//   all loaded, waiting = 1
//   stopped = 2
//
final public class Loader extends Thread {
  final VideoPlayer vp;
  byte[] data;
  int segmentIndex;
  String segmentList="";
  String state="unknown";
  int status;
  boolean finished;
  String filePrefix;
  boolean stopped;  
  boolean paused;
  boolean wakeUp;   // set by VideoPlayer to end its wait for this loader
  boolean ended;
  ContentConnection connection;
  DataInputStream inputStream;

  //
  // Constructor
  //
  public Loader(VideoPlayer videoPlayer)
  {
    super();
    vp = videoPlayer;
    
    paused = false;
    connection = null;
    inputStream = null;
    ended = false;

    data = null;
    segmentIndex = -1;
    segmentList = "";
    this.state="unknown";
    // -1 means run has not started yet. run sets 0 after its one second delay.
    status = -1;
    finished = false;
    this.filePrefix = "";
  }
  
  //
  // run thread
  //
  public final void run()
  {
    int numDots = 0;
    try {
      Thread.sleep(1000);
    } catch (Exception e) {}

    segmentIndex = 0;
    status = 0;  // loading
    finished = false;
    stopped = false;
    
    // Previous frame index
    int previousIndex = -1;
    // save TEMP string Buffer
    StringBuffer lastField = new StringBuffer();
    
    while ( !stopped ) { // run LOOP
      while ( !finished ) { // preload loop
        // paused is set after every segment, so one segment is fetched per fetch() call.
        synchronized (this) {
          // wait for non-paused state
          while ( paused && !stopped) {
            try {
              wait();
            } catch (InterruptedException e) {} // synchronized (this)
          } // while paused
        } // synchronized (this)
        
        if ( stopped || finished )
          break;
        
        // Wait until the next segment is listed
        String dots[] = { ".", "..", "..." };
        numDots = 0;
        // Waits until "index," appears in segmentList. For live video (vp.options bit 2) it also waits while
        // the previous index is listed as "index,-1".
        while ( ( (segmentList.indexOf(segmentIndex + ",") < 0) ||
                  ((vp.options & 2) != 0) && (previousIndex>=0) && (segmentList.indexOf(previousIndex+",-1") >= 0) ) &&
                !stopped )
        {
           // Any server state other than "started" or "unknown" ends both loops.
           if (!state.equals("started") &&
                                         !state.equals("unknown")) {
            // server has stopped after this segment
            stopped = true;
            finished = true;
            break;
          }
          vp.awaitReady();
          vp.statusText = Label.concat(Strings.getString(241), new Label(dots[numDots]));
          numDots = (numDots+1)%3;
          THJava.app.getCanvas().repaint();
        } // While finished
        // Live video jumps to the last field before the trailing comma. Example: segmentList "5,6,7,"
        // gives segmentIndex 7. If the field doesn't parse, segmentIndex is left unchanged.
        if (segmentList.indexOf(segmentIndex + ",") >= 0 && (vp.options & 2) != 0 ) {
          System.out.println("this is a live video");
          //get segmentIndex
          lastField.append(segmentList);
          int pos = lastField.toString().lastIndexOf( ',' );
          if(pos >= 0)
          {
            lastField = lastField.delete(pos, lastField.length());
            pos = lastField.toString().lastIndexOf( ',' );
            if(pos >= 0)
            {
              lastField = lastField.delete(0, pos+1);
              try
              {
                segmentIndex = Integer.parseInt(lastField.toString());
              }
              catch(Exception e){}
            }
            lastField.delete(0, lastField.length());
          }
        }

        // Media type 0 downloads nothing. data holds the prefix bytes and both loops end.
        if (vp.mediaType == 0) {
          data = filePrefix.getBytes();  // make it point to the file prefix string instead
          paused = true;
          stopped = true;
          finished = true;
          synchronized (this) {
            notifyAll();
          }
        }         
        
        if ( stopped )
          break;
        
        try {
          // A failed download is only printed. The index still advances as if the segment had
          // loaded.
          downloadSegment();
        } catch ( Exception e ) {
          e.printStackTrace();
        }
        paused = true;
        synchronized (this) {
          notifyAll();
        }
        previousIndex = segmentIndex;
        if((vp.options & 2) != 0) {
    	  // Live indices wrap, so 179 is followed by 0.
    	  segmentIndex = (segmentIndex + 1) % 180;
        } else
          segmentIndex++;
      } // preload loop
      
      // Once everything is loaded, data is cleared, status becomes 1, and the thread waits for a
      // notify.
      while ( finished && !stopped ) {
        if( state.equals("finished") &&
              (segmentList.indexOf(segmentIndex+",") < 0))  {
             ended = true;
        }
        data = null;
        status = 1;
        synchronized ( this ) {
          try {
            wait();
          } catch ( InterruptedException e ) {}
        }
      } // finished
      // For media types 1 and 2, the outer loop stops once the server reports "finished" and the
      // next index is not listed.
      if(((vp.mediaType == 1) || 
           (vp.mediaType == 2)) && state.equals("finished") &&
              (segmentList.indexOf(segmentIndex+",") < 0))
      {
        finished = true;
        stopped  = true;
      }
    }
    data = null;
    status = 2;  // stopped
  }
  private void downloadSegment() throws IOException {        
    int count = 0;
    int len = 0;
    
  	vp.downloading = true;
      // Example: index 3 gives filePrefix + "3.3gp".
      String url = filePrefix + segmentIndex + ".3gp";

      int off= 0;

      if( ((VideoPlayer.getLastEvent(vp) == "") ||
            (VideoPlayer.getLastEvent(vp) == "endOfMedia")) && !vp.muted ) 
      {
        if(vp.mediaType == 1)
           vp.statusText = Label.concat(Strings.getString(240), new Label(": 0%"));
	    	else if(vp.mediaType == 2)
                   vp.statusText = Strings.getString(0x96);
              if (VideoPlayer.playing == false)
	             THJava.repaintCanvas();
	  }
      
      if (vp.mediaType == 1) {
                try {
                        connection = (ContentConnection)Connector.open(url);
                        inputStream = connection.openDataInputStream();
                	long contentLength = connection.getLength();
                        // A length of -1 (unknown), or one too large for an int, takes the chunked
                        // branch below.
                        if (contentLength >= 0 && contentLength <= Integer.MAX_VALUE) {
                	len = (int)contentLength;
                        data = new byte[len];
                	// read in chunks of at most 2048 bytes
                        while ( (off < len) && !stopped &&
                                (count = inputStream.read(data, off, Math.min(len - off, 2048))) != -1 ) {
                                off += count;
                                if( ((VideoPlayer.getLastEvent(vp) != "") &&
                                     (VideoPlayer.getLastEvent(vp) != "endOfMedia")) || vp.muted )
                                  continue;
                                // Example: off=1024 and len=4096 show 25%. With len 0 the loop
                                // body never runs, so there is no division by zero.
                                vp.statusText = Label.concat(Strings.getString(240), new Label(": " + (off*100)/len + "%"));
                                if(VideoPlayer.playing == false)
                                  THJava.repaintCanvas();
                        }
                        } else {
                          // length not known: read in chunks of at most 2048 bytes until the end of the stream
                          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                          byte[] chunk = new byte[2048];
                          while ( !stopped &&
                                  (count = inputStream.read(chunk, 0, chunk.length)) != -1 ) {
                                  buffer.write(chunk, 0, count);
                          }
                          data = buffer.toByteArray();
                        }
                } catch( OutOfMemoryError me) {
                  // On running out of memory the segment is dropped, memory is reclaimed, and data
                  // stays null.
                  data = null;
                  THJava.reclaimMemory(THJava.memoryReserve, null);
                } finally {
                	// Runs even after an IOException, so vp.downloading is always cleared and the
                	// stream and connection are closed.
                	vp.downloading = false;
                        if ( inputStream != null ) {
                                inputStream.close();
                                inputStream = null;
                        }
                        if ( connection != null ) {
                                connection.close();
                                connection = null;
                        }
                }
      } 
      else if (vp.mediaType == 2) {
        vp.downloading = false;
        // Media type 2 hands over the URL bytes, not the content.
        data = url.getBytes();
      }
      
      if(!VideoPlayer.playing)
      	THJava.repaintCanvas();
  }
  //
  // Resumes loading (named fetch, as Thread.resume() is final on the JVM that runs the emulator)
  //
  
  public final void fetch() {
    paused = false;
    synchronized (this) {
      // Wakes a single waiter. paused is cleared first so the woken loop sees it.
      notify();
    }
  }
  

}
