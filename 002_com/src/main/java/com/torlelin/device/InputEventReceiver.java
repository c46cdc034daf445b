package com.torlelin.device;

import com.android.ddmlib.IShellOutputReceiver;

public final class InputEventReceiver
  implements IShellOutputReceiver
{
  public StringBuffer output;
  public boolean cancelled = false;
  private long startTime = -1L;
  private String filter = null;
  private boolean capturing = false;
  private String pending = "";
  
  public InputEventReceiver(boolean showOutput)
  {
    this.output = new StringBuffer();
  }
  
  @Override
  public final void addOutput(byte[] data, int offset, int length)
  {
    // Each chunk is decoded with the default charset and split on newlines; a line split across
    // chunks is held until its end arrives. Only lines starting with "/dev/input/" are kept.
    String s = this.pending + new String(data, offset, length);
    int lastNewline = s.lastIndexOf('\n');
    this.pending = s.substring(lastNewline + 1);
    s = s.substring(0, lastNewline + 1);
    String[] lines = s.split("\n");
    int count = lines.length;
    for (int i = 0; i < count; i++)
    {
      String line = lines[i];
      if (line.startsWith("/dev/input/"))
      {
        // Once a line from another input device arrives, capture restarts and lines from the first device are skipped
        if (this.filter == null) {
          // The first device path seen becomes the filter.
          this.filter = line.split(" ")[0];
        } else if (!line.startsWith(this.filter)) {
          if (!this.capturing)
          {
            this.output = new StringBuffer();
            this.startTime = System.currentTimeMillis();
            this.capturing = true;
          }
        } else if (this.capturing) {
          continue;
        }
        System.err.println(line);
        if (this.startTime == -1L) {
          this.startTime = System.currentTimeMillis();
        }
        // Each kept line is stored as milliseconds since capture start, then "::", then the line.
        this.output.append(System.currentTimeMillis() - this.startTime + "::" + line + "\n");
      }
    }
  }
  
  @Override
  public final void flush()
  {
    if (this.pending.length() > 0) {
      addOutput(new byte[] { '\n' }, 0, 1);
    }
  }
  
  @Override
  public final boolean isCancelled()
  {
    return this.cancelled;
  }
}
