/*
 * Renders Mandelbrot escape counts as a PNG, or splits the square from -2 to 2 into tiles and
 * submits one request per tile. run picks the mode from the arguments. In scheduling mode, each
 * tile goes back to the same task URL with render arguments. In render mode, computeAll walks the
 * pixel grid, calls computePoint per pixel and writes the image to the context's print stream. The
 * six fields hold the render window.
 */
package net.evterel.grant.tasklets.fractal;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import net.evterel.grant.core.AbstractTasklet;
import net.evterel.grant.core.ExecRequest;
import net.evterel.grant.core.Node;

/**
 * Returns how many steps of z = z*z + c, starting from z = 0, pass before |z|^2 exceeds 4, capped
 * at maxIter. For c = 2 the squared modulus is 4 after one step, which is still allowed, and 36
 * after two, so it returns 2.
 */
public class Mandelbrot extends AbstractTasklet { private int computePoint( double cr, double ci)
  {
    double zr = 0;
    double zi = 0;
    double zrn = 0;
    double zin = 0;
    int i = 0;
    while( (i < maxIter) && ( zrn + zin <= 4))
    {
      zi = 2 * zr * zi + ci;
      zr = zrn - zin + cr;
      zrn = zr * zr;
      zin = zi * zi;
      i++;
    }
    return i;
  }
  private void computeAll()
  {
    double zx = xstart;
    double zy = ystart;
    // With the defaults, (1 - -1) / 0.01 = 200, so the image is 201 pixels wide. The +1 keeps x
    // inside the image if rounding in zr += step lets the loop run once more.
    int nx = (int)((xstop - xstart)  / step ) + 1;
    int ny = (int)((ystop - ystart)  / step ) + 1;
    BufferedImage bi = new BufferedImage(nx, ny, BufferedImage.TYPE_USHORT_565_RGB);
    OutputStream os = context.getPrintStream();
    int y = 0;
    for (double zi = zy; zi<ystop; zi+=step)
    {
      int x = 0;
      for (double zr = zx; zr<xstop; zr+=step)
      {
        int col = computePoint(zr, zi);
        bi.setRGB(x, y, col);
        x++;
      }
      y++;
    }
    try
    {
      ImageIO.write(bi,"PNG",os);
    } catch (IOException e)
    {
      context.getPrintStream().println("IOError : "+e.getMessage());
      exitCode=1;
    }
  }
  private void schedule(double step)
  {
    for (double x = -2;x<2; x+=step)
    {
      for (double y = -2;y<2; y+=step)
      {
        Node n = context.getNode();
	ExecRequest er = new ExecRequest(context.getExecRequest().getTaskURL(),
	                         ""+x+" "+(x+step)+" "+y+" "+(y+step)+" "+(step/1000)+" "+(64*1024));
	n.submitRequest(er);
        context.getPrintStream().println("submited "+er.getTaskURL()+" "+er.getArgs());
      }
    }
  }
  public void run()
  {
    String args = context.getExecRequest().getArgs();
    StringTokenizer st=new StringTokenizer(context.getExecRequest().getArgs());
    if (args.startsWith("step"))
    {
      st.nextToken();
      schedule(Double.parseDouble(st.nextToken()));
    } else
    {
      // The values are positional (xstart xstop ystart ystop step maxIter), and any missing
      // trailing ones keep the field defaults.
      if (st.hasMoreTokens()) xstart=Double.parseDouble(st.nextToken());
      if (st.hasMoreTokens()) xstop=Double.parseDouble(st.nextToken());
      if (st.hasMoreTokens()) ystart=Double.parseDouble(st.nextToken());
      if (st.hasMoreTokens()) ystop=Double.parseDouble(st.nextToken());
      if (st.hasMoreTokens()) step=Double.parseDouble(st.nextToken());
      if (st.hasMoreTokens()) maxIter=Double.parseDouble(st.nextToken());
      computeAll();
    }
  }
  private double xstart = -1;
  private double xstop = 1;
  private double ystart = -1;
  private double ystop = 1;
  private double step = 1e-2;
  private double maxIter = 512;
}
