import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable
{
	private int frameDelay;
	private long maxElapsed;
	private long elapsed;
    public static MIDlet midlet;
    
    private Image splashImage;
 
     private byte header = 2;
    
    private final byte[] sbox = new byte[256];
    
    private int streamI, streamJ;
    
private int hashA;
private int hashB;
private int hashC;
private int hashD;
private int hashE;

private long byteCount;
private int bufferLength;
private byte[] buffer;
private int[] words;

    private static  String[] strings;
    
    private final void keySchedule(final byte[] key)
{
    for (int i = 0; i < 256; i++)
sbox[i] = (byte) i;
    
    for (int i = 0, j = 0; i < 256; i++)
{
j = (j + sbox[i] + key[i % key.length]) & 0xFF;
byte t = sbox[i];
sbox[i] = sbox[j];
sbox[j] = t;
    
}
    
    streamI = streamJ = 0;
    
}

    private final void rc4Process(final byte[] data, final int off, final int len)
{
    rc4Transform(data, off, data, off, len);
    
}

    private final void rc4Transform(final byte[] in, final int inOff, final byte[] out, final int outOff, final int len)
{
    int i = streamI;
    
    int j = streamJ;
    
    for (int k = 0; k < len; k++)
{
i = (i + 1) & 0xFF;
j = (j + sbox[i]) & 0xFF;
byte t = sbox[i];
sbox[i] = sbox[j];
sbox[j] = t;

out[outOff + k] = (byte) (in[inOff + k] ^ sbox[(sbox[i] + sbox[j]) & 0xFF]);
    
}
    
    streamI = i;
    streamJ = j;
    
}

    private final void resetHash()
{
    hashA = 0x67452301;
    hashB = 0xEFCDAB89;
    hashC = 0x98BADCFE;
    hashD = 0x10325476;
    hashE = 0;
    byteCount = 0;
    bufferLength = 0;
    hashE = 0xC3D2E1F0;

    buffer = new byte[64];
    words = new int[80];
    
}

    private final void hashUpdate(final byte[] data, int off, int len)
{
    // buffered data
    if (bufferLength > 0)
{
int remaining = 64 - bufferLength;
if (len >= remaining)
{
System.arraycopy(data, off, buffer, bufferLength, remaining);
processBlock(buffer, 0);
bufferLength = 0;
off += remaining;
len -= remaining;
}
    }
    
    // whole blocks
    while (len >= 64)
{
processBlock(data, off);
off += 64;
len -= 64;
    }
    
    // tail
    System.arraycopy(data, off, buffer, bufferLength, len);
    bufferLength += len;
    
}

    private final byte[] digest()
{
    final byte[] hash = new byte[20];
    
    writeDigest(hash, 0);
    
    return hash;
}

    private final void writeDigest(final byte[] hash, int off)
{
    byte[] buf = buffer;
    if (buf != null)
{
int incL = bufferLength;
long count = byteCount + (((long) incL) << 3);

/*
* terminate block with a single 1
*/
buf[incL++] = (byte) 0x80;

/*
* fill block and process
*/
if (incL > 56)
{
while (incL < 64) buf[incL++] = 0;

processBlock(buf, 0);

incL = 0;
}

/*
* fill block and process
*/
while (incL < 56) buf[incL++] = 0;

writeInt(buf, 56, (int) (count >> 32));
writeInt(buf, 60, (int) count);

processBlock(buf, 0);

/*
* the following will make it produce "digest after digest"
* when its next digest() is called.
*/
buffer = null;
words = null;
}

/*
* write out digest
*/
writeInt(hash, off, hashA);
writeInt(hash, off + 4, hashB);
writeInt(hash, off + 8, hashC);
writeInt(hash, off + 12, hashD);
writeInt(hash, off + 16, hashE);

}

    private final void processBlock(final byte[] data, int off)
{
    int t;
    int a, b, c, d, e;
    
    final int[] ww = words;
    
    for (int i = 0; i < 16; i++)
{
ww[i] = ((data[off] & 0xFF) << 24)
| ((data[off + 1] & 0xFF) << 16)
| ((data[off + 2] & 0xFF) << 8)
| (data[off + 3] & 0xFF);
off += 4;
    }
        
    for (int i = 16; i < 80; i++)
{
final int x = ww[i - 3] ^ ww[i - 8] ^ ww[i - 14] ^ ww[i - 16];
ww[i] = (x << 1) | (x >>> 31);
    }
        
    a = hashA;
    b = hashB;
    c = hashC;
    d = hashD;
    e = hashE;
        
    for (int i = 0; i < 20; i++)
{
t = ((a << 5) | (a >>> 27)) +
        ((b & c) | ((~b) & d)) + e +
            ww[i] + 0x5A827999;

e = d;
d = c;
c = (b << 30) | (b >>> 2); // b rotate left 30
b = a;
a = t;
    }
    
    for (int i = 20; i < 40; i++)
{
t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e +
    ww[i] + 0x6ED9EBA1;

e = d;
d = c;
c = (b << 30) | (b >>> 2); // b rotate left 30
b = a;
a = t;
    }
    
    for (int i = 40; i < 60; i++)
{
t = ((a << 5) | (a >>> 27)) +
        ((b & c) | (b & d) | (c & d)) + e + 
            ww[i] + 0x8F1BBCDC;

e = d;
d = c;
c = (b << 30) | (b >>> 2); // b rotate left 30
b = a; 
a = t;
    }
    
    for (int i = 60; i < 80; i++)
{
t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + 
    ww[i] + 0xCA62C1D6;

e = d; 
d = c; 
c = (b << 30) | (b >>> 2); // b rotate left 30
b = a; 
a = t;
    }
    
    hashA += a;
    hashB += b;
    hashC += c; 
    hashD += d;
    hashE += e;
    
    // Total number of bits processed.
    byteCount += 512L;
    
}

private static void writeInt(final byte[] b, final int off, final int n)
{
    b[off] = (byte) (n >>> 24);
    b[off + 1] = (byte) (n >>> 16);
    b[off + 2] = (byte) (n >>> 8);
    b[off + 3] = (byte) n;
}
    
    
    public SplashCanvas()
{
    
}

    public SplashCanvas(MIDlet midlet)
{
	frameDelay = 50;
	maxElapsed = 2000;
	elapsed = 0;
		this.midlet = midlet;  // save midlet reference
		
    loadSplashImage();

		//Set full screen mode for this canvas
		this.setFullScreenMode( true );
		//Make this canvas the current Display
		Display.getDisplay(midlet).setCurrent( this );
}
    
public static Displayable getCurrentOtherScreen()
{
return Display.getDisplay(midlet).getCurrent() == null ? null :
(Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) ? null :
Display.getDisplay(midlet).getCurrent();
}
    
public final void startThread()
{
    new Thread(this).start();
}

public final void run()
{
long timeBegin;
    int wrongTime;
    while(elapsed <= maxElapsed)
{
if( !isShown() )
{
// sleeps, so that the display's change is seen and the host keeps a core
try { Thread.sleep( frameDelay ); } catch( Exception e ) {}
continue;
}

int wrongTime1 = 0;

timeBegin = System.currentTimeMillis();

updateCodeTable();
repaint();
serviceRepaints();

if ((wrongTime = (int) (System.currentTimeMillis() - timeBegin)) < frameDelay) {
    try {
	Thread.sleep( frameDelay-wrongTime );
    } catch( Exception e ) {}
    wrongTime1 = frameDelay - wrongTime;
    elapsed += wrongTime1;
}
else
    elapsed += frameDelay;
}

cleanup();

try {
startGame();
} catch (Exception ex) {}
}
    
private final void cleanup()
{
}
    
    
private final void loadSplashImage()
{
try {
byte[] imageData = readDecrypted(decodeString("").
                                             getClass().getResourceAsStream(decodeString(strings[0])));
splashImage = Image.createImage(imageData, 0, imageData.length);
}
catch( Exception e )
{
e.printStackTrace();
    midlet.notifyDestroyed();
}
    
    
}
    
 public final byte[] readDecrypted(final InputStream in)
{
byte[] buf = new byte[1024];
int len = -1;
        byte[] key = null;
try
{
ByteArrayOutputStream bout = new ByteArrayOutputStream();
while ((len = in.read(buf)) > 0) bout.write(buf, 0, len);

key = new byte[16];
System.arraycopy(decodeString(strings[2]).getBytes(), 0, key, 0, 8);
System.arraycopy(decodeString(strings[1]).getBytes(), 0, key, 8, 8);

return decryptPayload(key, bout.toByteArray());
}
catch (final Exception e) {}

return null;
}
    private int fetchCount = 0;
    public static int codeTable[] = new int[20];
    static {
        codeTable[0] = 43002539;
        codeTable[1] = 1679351856;
        codeTable[2] = 43002539;
        codeTable[3] = -1809544516;
        codeTable[4] = -1809544516;
        codeTable[5] = -218300587;
        codeTable[6] = 1279536889;
        codeTable[7] = -774041188;
        codeTable[8] = -774041188;
        codeTable[9] = -1861931424;
        codeTable[10] = -1809544516;
        codeTable[11] = -774041188;
        codeTable[12] = 1548502062;
        codeTable[13] = 551726648;
        codeTable[14] = 1679351856;
        codeTable[15] = -1423908178;
        codeTable[16] = -774041188;
        codeTable[17] = 982771063;
        codeTable[18] = 1351870065;
        codeTable[19] = -1372009030;
        strings = new String[] { unmask("\u0000\u0000_(B["), unmask("S\u0000T6[G\u0006\u0004"), unmask("C\u000cZ6EQ\u00e9\u0005") };
    }

    // XOR-unmasks a resource string with a five-value repeating key
    private static String unmask(final String src)
    {
        char[] chars = src.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 48; break;
                case 1: key = 105; break;
                case 2: key = 50; break;
                case 3: key = 80; break;
                default: key = 53; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        System.out.println("good");
        return new String(chars);
    }

    // decodes one guard value per frame; the uploader compares against these
    private void updateCodeTable() {
        if(fetchCount < codeTable.length){
            codeTable[fetchCount] = decodeString("" + (char) codeTable[fetchCount]).charAt(0);
        }

        fetchCount++;
    }
public final void startGame() throws Exception
{
((RA) midlet).attachInstance();
((RA) midlet).onSplashDone();
}
  
protected final void paint(final Graphics graphics)
{
graphics.setColor(0x00);
graphics.fillRect( 0, 0, getWidth(), getHeight() );
    
graphics.setColor( 0x00FFFFFF );
if( splashImage != null )
graphics.drawImage( splashImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER );
       
   
    }
    
    
    // RC4 with a SHA-1 derived key, followed by a SHA-1 integrity check
    private final byte[] decryptPayload(final byte[] key, final byte[] encr)
{
int encrLen = encr.length;
    
if (encrLen < 36 || encr[0] != header)
throw new IllegalArgumentException();
    
byte[] check = new byte[20];
byte[] out = null;
    
resetHash();
hashUpdate(encr, 1, 7);
hashUpdate(key, 0, key.length);
keySchedule(digest());
    
byte[] data = new byte[encrLen - 8];
rc4Transform(encr, 8, data, 0, encrLen - 8);
    
resetHash();
hashUpdate(encr, 0, 8);
hashUpdate(data, 0, encrLen - 28);
check = digest();
    
    
for (int i = 0; i < 20; i++)
{
    if (check[i] != data[encrLen - 28 + i])
        throw new IllegalArgumentException();
}
    
int plLength = readInt(data, 0);
final int code = readInt(data, 4);

out = new byte[plLength];

if (code == 0xFFFFFFFF)
    System.arraycopy(data, 8, out, 0, encrLen - 36);
else
throw new IllegalArgumentException();

return out;
}

    
    
private static int readInt(final byte[] b, final int off)
{
return ((b[off] & 0xFF) << 24)
| ((b[off + 1] & 0xFF) << 16)
| ((b[off + 2] & 0xFF) << 8)
| (b[off + 3] & 0xFF);
}
    
    
public static String decodeString( final String src ) {
char[] encodedData = null;

encodedData = new char[ src.length() ];
src.getChars( 0, src.length(), encodedData, 0 );
char prevByte = 0;
for( int pos = 0; pos < encodedData.length; ++prevByte ) {
encodedData[ pos ] = ( char )( ( int )encodedData[ pos ] - 1 ^ ( int )prevByte );
++pos;
}

return new String( encodedData );
}

 
}
