/*
 * Converts between float sample arrays in [-1, 1] and 16-bit little-endian mono PCM files, either
 * raw or after the 44-byte 22050 Hz header from AudioMixer. Progress goes to an optional listener
 * during reads and writes.
 */
package audio;

import app.core.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PcmFileCodec {
    /**
     * 浮点数组写入PCM二进制
     */
    private void writePcm(File pcmFile, float[] buffer, boolean isWav) throws IOException {
        // 创建输出流
        long note = buffer.length * 2L;
        try (FileOutputStream out = new FileOutputStream(pcmFile, false)) { // 禁用追加模式
            if (isWav) AudioMixer.writeWavHeader(out, note, 22050, 1, 16);


            final int sampleCount = buffer.length;
            int processed = 0;
            for (float value : buffer) {
                // 乘以最大16位有符号整数值
                short scaled = (short) (value * Short.MAX_VALUE);
                // 小端序写入
                out.write(new byte[] {
                        (byte) (scaled & 0xFF), // 低字节
                        (byte) ((scaled >> 8) & 0xFF) // 高字节
                });

                // 进度回调 (每10%通知一次)
                if (++processed % Math.max(1, sampleCount / 10) == 0) {
                    reportProgress((int)((float) processed / sampleCount * 100));
                }
            }
            out.flush();
        }
    }

    //进度回调
    private void reportProgress(int percent) {
        // Read once into a local so a concurrent setProgressListener(null) cannot cause a null
        // call.
        ProgressListener listener = this.progressListener;
        if (listener != null) {
            listener.onProgress(percent);
        }
    }

    /**
     * 从PCM文件读取音频数据到浮点数组
     * @param pcmFile PCM二进制文件
     * @return 范围[-1.0, 1.0]的浮点数组
     * @throws IOException 当文件读取失败时抛出
     */
    public float[] readFloats(File pcmFile) throws IOException {
        final byte[] packbyte = new byte[2]; // 16bit采样
        // One float per 2 bytes; an odd trailing byte is never read into the array.
        float[] floatBuffer = new float[(int)(pcmFile.length() / packbyte.length)];
        long report = Math.max(1, pcmFile.length() / 10);

        try (FileInputStream pcmStream = new FileInputStream(pcmFile)) {
            int index = 0;
            // 逐块读取转换
            while (pcmStream.read(packbyte) == packbyte.length) {
                // 小端序转换（最低有效字节在前）
                short value = (short) ((packbyte[1] & 0xFF) << 8 | (packbyte[0] & 0xFF));
                // 归一化到[-1.0, 1.0]范围
                floatBuffer[index] = value * (1.0f / 32767.0f);
                index++;

                // 进度回调 (每10%通知一次)
                if (index % report == 0) {
                    reportProgress((int)((float) index / pcmFile.length() * 0.5f * 100));
                }
            }
        }
        return floatBuffer;
    }

    public void writeRaw(File pcmFile, float[] buffer) throws IOException  {
        writePcm(pcmFile, buffer, false);

    }

    public void writeWav(File wavFile, float[] buffer) throws IOException {
        writePcm(wavFile, buffer, true);

    }

    private ProgressListener progressListener;
    public void setProgressListener( ProgressListener listener ) {
        this.progressListener = listener;
    }

}
