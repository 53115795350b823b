package oracle.jsp.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

// ---------------------------------------------------------------------------
//
// Offers functionality for executing an application
// helps preventing deadly pipe-locks
// ---------------------------------------------------------------------------

public class JspExecUtil
{
  private static final String MESSAGE_FILE = "oracle.jsp.app.LocalStrings";
  private static ResourceBundle msgs
    = ResourceBundle.getBundle(MESSAGE_FILE);

  private static Runtime runtime = Runtime.getRuntime();


  //----
  //  Executes the command with the given arguments, each passed on
  //  as one argument, writing its output to outputBuf.
  //---
  static public int executeWmsg(String cmd, String[] args,
            String[] envp, OutputStream outputBuf)
  {
    String[] cmdarray = new String[args.length + 1];
    cmdarray[0] = cmd;
    System.arraycopy(args, 0, cmdarray, 1, args.length);
    return executeWmsg(cmdarray, envp, outputBuf);
  }

  //---
  //  Executes the command, split at whitespace as Runtime.exec(String)
  //  does, writing its output to outputBuf.
  //---
  static public int executeWmsg(String cmd, String[] envp,
            OutputStream outputBuf)
  {
    StringTokenizer tokens = new StringTokenizer(cmd);
    String[] cmdarray = new String[tokens.countTokens()];
    for (int i = 0; i < cmdarray.length; i++)
      cmdarray[i] = tokens.nextToken();
    return executeWmsg(cmdarray, envp, outputBuf);
  }

  //---
  //  Executes the command, copying its standard output and error to
  //  outputBuf. Returns the exit value, or -1 on failure.
  //---
  static private int executeWmsg(String[] cmdarray, String[] envp,
            OutputStream outputBuf)
  {
    int res = -1;

    try {
      Process    proc = runtime.exec (cmdarray, envp);
      InputStream         in = proc.getInputStream ();
      InputStream         err = proc.getErrorStream ();
      OutputStream        out = proc.getOutputStream ();
      // Both streams drain on their own threads into the same outputBuf; otherwise a process that
      // fills a pipe blocks, and waitFor never returns.
      InputReader  inReader = new InputReader ("input", in, outputBuf);
      InputReader errReader = new InputReader ("error", err, outputBuf);

      inReader.start ();
      errReader.start ();

      try {
        int retvalue = -1;
        try {
          retvalue = proc.waitFor ();
          // Waiting for both readers ensures all output is in outputBuf before returning. After an
          // interrupted waitFor, the process is destroyed, the readers are not awaited and the
          // result stays -1.
          inReader.waitToDie ();
          errReader.waitToDie ();
        } catch (InterruptedException   exc) {
          proc.destroy ();
          Thread.currentThread ().interrupt ();
        }
        res = retvalue;

      // things that should be closed must be closed.
      } finally {
        try {
          if (in  !=  null) { in.close(); }
        } catch (IOException ioe) { }
        try {
          if (err !=  null) { err.close(); }
        } catch (IOException ioe) { }
        try {
          if (out !=  null) { out.close(); }
        } catch (IOException ioe) { }
      }
    } catch (IOException ioe) {
      // fatal exception
      try {
        // exec itself failed: the message goes to outputBuf in the platform charset, and -1 is
        // returned.
        outputBuf.write(ioe.toString().getBytes());
      } catch (IOException ioe2) { }
      return -1;
    }
    return res;
  }

  // --------------------
  // A reader thread that drains one output stream of the process into
  // the given output. This avoids deadlocks when a pipe fills up.
  private static class InputReader extends Thread
  {

    String       mName;
    InputStream  mIn;
    OutputStream mErrorOutput;
    boolean      mDone      = false;

    public InputReader(String pName, InputStream pIn, OutputStream pErrorOutput)
    {
      mName        = pName;
      mIn          = pIn;
      mErrorOutput = pErrorOutput;
    }

    /**
     * run holds this monitor while reading, so this returns only after run ends. If this method
     * gets the monitor first, wait releases it until run's notify.
     */
    public synchronized void  waitToDie()
    {
      if (mDone)
        return;
      try
      {
        wait();
      }
      catch ( InterruptedException exc)
      {
        ; // ignore it
      }
    }

    public synchronized void  run()
    {
      byte[] buf     = new byte[1024];
      int    numread = 0;
      try
      {
        while ((numread = mIn.read(buf, 0, buf.length)) >= 0)
        {
          // Chunks from the two readers interleave in the shared output.
          mErrorOutput.write(buf, 0, numread);
        }
      }
      catch (IOException exc)
      {
        return;
      }
      finally
      {
        try
        {
          if (mIn != null) mIn.close();
        }
        catch (IOException exc)
        {
        }
        // mDone is also set inside the monitor, so a later waiter returns at once. This block runs
        // after an IOException as well.
        notify();
        mDone = true;
      }
    }

  }

}
