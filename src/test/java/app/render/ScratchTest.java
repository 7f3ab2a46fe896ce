package app.render;

import java.io.*;
import javax.imageio.*;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class ScratchTest {
    @Test public void t() throws Exception {
        for (int[] dims : new int[][]{{4,4},{240,160}}) {
        int w = dims[0], h = dims[1];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes());
        out.write(new byte[]{(byte)w,(byte)(w>>8),(byte)h,(byte)(h>>8),0,0,0});
        out.write(0x2C); out.write(new byte[]{0,0,0,0,(byte)w,(byte)(w>>8),(byte)h,(byte)(h>>8)}); out.write(0x87);
        for (int i=0;i<256;i++){ out.write(i==0?255:0); out.write(i==1?255:0); out.write(i==2?255:0);}
        byte[] idx = new byte[w*h]; java.util.Arrays.fill(idx,(byte)0);
        new LzwEncoder(w,h,idx,8).encode(out);
        out.write(0x3B);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        System.out.println("DECODED " + w + " " + Integer.toHexString(img.getRGB(0,0)) + " " + Integer.toHexString(img.getRGB(w-1,h-1)));
        }
    }
}
