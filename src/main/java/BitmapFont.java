/*
 * Draws text from one font image using a 256-entry glyph table read from a binary resource, where
 * each entry holds a glyph's source x, y, width and height. load reads the image into slot 0 and
 * the table, and takes the line height from the 'A' glyph; remapPalette makes recoloured copies in
 * slots 1 and 2, and selectFrame picks which copy drawText blits from. Each glyph advances the pen
 * by its width minus one plus letterSpacing, and each space by spaceWidth. drawWrapped and
 * measureWrappedHeight break text at spaces into lines and stack them lineHeight plus lineGap
 * apart.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	public Image[] frames;
	/**
	 * Next free slot in frames; starts at 1, so remapPalette can fill slot 1 and then slot 2
	 * before it refuses.
	 */
	private byte frameIndex;
	public Image currentFrame;

	
	private byte spaceWidth;
	private byte letterSpacing;
	private byte lineHeight;
	private byte lineGap;
	
	/**
	 * Indexed by character code as {x, y, width, height}; a character above 255 indexes past the
	 * table and throws.
	 */
	public int[][] glyphs;	

/**
 * Prints the path and returns null when the image cannot be created.
 */
public static Image loadImage (String s)
{
	Image retval = null;
	try{
	retval = Image.createImage(s);	
	}
	catch (Exception e){
		System.out.println("Exception while creating Image..."+s);	
	}
	
	return retval;
}	

public BitmapFont ()
{

}
	 
public BitmapFont(String imagePath, String glyphPath, byte spaceWidth, byte letterSpacing, byte lineGap)
{
this.spaceWidth = spaceWidth;
this.letterSpacing = letterSpacing;
this.lineGap = lineGap;
load (imagePath, glyphPath);
}

/**
 * Must run before any measuring or drawing, since lineHeight and glyphs are only set here.
 */
public void load (String imagePath, String glyphPath)
{
	
	frames = new Image[3];
	frames[0] = loadImage (imagePath);
	frameIndex = 1;	
	currentFrame = frames[0];
	glyphs = loadGlyphs(glyphPath);
	lineHeight = (byte)glyphs['A'][3];
}

/**
 * Always recolours the original in frames[0], not the current frame, so remaps do not stack. The
 * from array is rewritten in place with the device's version of each colour.
 */
public boolean remapPalette (int from[], int dest[]) 
{
if (frameIndex>2)
return false;
	
	Image source = frames[0];
	int w = source.getWidth();
	int h = source.getHeight();
	int data[] = new int[w*h];
	source.getRGB(data, 0, w, 0, 0, w, h);		
	
	// Pass the source colours through a 1x1 image so they match the device's pixel format
	for (int i=0; i<from.length; i++) {
	int fc = from[i];
		Image magcol = Image.createRGBImage(new int[]{fc}, 1, 1, false);
		int dat[] = new int[1];
		magcol.getRGB(dat, 0, 1, 0, 0, 1, 1);
		from[i] = dat[0];
	
		}
	int count = 0;
	for (int j=0; j<data.length; j++) {

		for (int i=0; i<from.length; i++) {
			// Shifting left by 8 drops the alpha byte, so colours match on RGB alone; for example
			// 0xFF336699 and 0x00336699 both become 0x33669900.
			if (data[j] == from[i] || ((data[j]<<8) == (from[i]<<8))) {
				if (count < 2)
				System.out.println();
				data[j] = dest[i];
				count++;
				break;
			}
		}
	}
	// Passing true keeps the alpha channel from the pixel data.
	frames[frameIndex] = Image.createRGBImage(data, w, h, true);
	
	currentFrame = frames[frameIndex];
	frameIndex++;	
	
	return true;
}

/**
 * 1024 bytes is 256 glyphs times 4 values. Each byte is masked to 0–255, and if the read fails the
 * unread entries stay zero.
 */
public static int[][] loadGlyphs (String file)
{
   int glyphs[][] = new int [256][4];
   
   byte bitmap[] = new byte[1024];
   
   DataInputStream in = new DataInputStream (new String().getClass().getResourceAsStream(file));
   
   try {
   in.readFully(bitmap, 0, bitmap.length);   
   }
   catch (Exception e) {
   System.out.println("Exception while reading Font Bin"+e); 
   }
   finally {
   try { in.close(); } catch (Exception e) { }
   }
   
   int p = 0;
   for (int i=0; i<256; i++) {
   		
    for (int j=0; j<4; j++) {
    glyphs[i][j] = bitmap[p] & 0xFF;
	p++;
    }
   }  
  
   return glyphs;   
}
	
	
	
public void selectFrame (int index)
{
	// Only slots already filled (below frameIndex) can be chosen; any other index falls back to
	// the original image.
	if (index <frameIndex)	
	currentFrame = frames[index];	
	else	
	currentFrame = frames[0];		
}
	
	
	
public int measureWidth (String str)
{
int retval = 0;
int i = 0;

char ch[] = new char[str.length()];
for (i=0; i<str.length(); i++) {
ch[i] = str.charAt(i);
char charAt = ch[i];

// Example: glyph width 8 and letterSpacing 1 advance the width by 8; the spacing after the last
// glyph is counted too.
if (ch[i] != ' ') 
retval+= glyphs[charAt][2] -1 + letterSpacing;
else 
retval+= spaceWidth;
}	
	
	return retval;
}
	
	
public int getGlyphHeight ()
{
	return glyphs['A'][3];
}
	
	

/**
 * a holds Graphics anchor bits. The first loop measures the string the same way as measureWidth,
 * so the text can be shifted left or up before drawing.
 */
public void drawText (Graphics g, String textcontent, int x1, int y1, int a)
{

int x = x1;
int y = y1;

int align = a;

int w=0;

int i = 0;

char ch[] = new char[textcontent.length()];
for (i=0; i<textcontent.length(); i++) {
ch[i] = textcontent.charAt(i);
int charAt = ch[i];
if (ch[i] != ' ') 
w+= glyphs[charAt][2] -1 + letterSpacing;
else 
w+= spaceWidth;
}

// horizontal
if ( (align & Graphics.HCENTER) !=0) {
x -= w/2;	
}
else if ( (align & Graphics.RIGHT) !=0) {
x -= w;	
}

// vertical
if ( (align & Graphics.VCENTER) !=0) {
y -= lineHeight/2;
}
if ( (align & Graphics.BOTTOM) !=0) {
y -= lineHeight;
}




int dx = 0;

for (i =0; i<textcontent.length(); i++) {
	
ch[i] = textcontent.charAt(i);	
char charAt = ch[i];
if (ch[i] != ' ') 
{	
	
	int xpos = glyphs[charAt][0];
	int ypos = glyphs[charAt][1];
	int glw = glyphs[charAt][2];
	int glh = glyphs[charAt][3];
	
	try{	
	
	int gocx = g.getClipX();
	int gocy = g.getClipY();
	
	int gocw = g.getClipWidth();
	int goch = g.getClipHeight();
	int yAdd = 0;
	
	// glyphs outside the clip are skipped, but still advance dx
	if ((x+dx+glw) < gocx || (y+glh) < gocy || (x+dx) > (gocx+gocw) || y > (gocy+goch)) {
	dx+= glw-1+letterSpacing;
	continue;
	}
	
	// Glyphs taller than lineHeight are raised so their bottoms line up (or by half the excess
	// when centred). For example, glh 14 and lineHeight 10 give yAdd 4; y is restored by the same
	// amount after drawing.
	if ( (align & Graphics.VCENTER) !=0) {
	yAdd = (glh-lineHeight) >> 1;	
	y -= yAdd;
	}
	else {
	yAdd = glh-lineHeight;
	y -= yAdd;
	}
	
	
	// yAdjust trims the top and availy trims the bottom, so the glyph's clip never extends past
	// the caller's clip vertically.
	int clipY = gocy - y;
	int yAdjust = 0;
	
	if (clipY > 0) {
	yAdjust = clipY;
	}

// The whole font image is drawn offset by the glyph's source position, so that under the clip only
// the glyph's rectangle lands at (x+dx, y).
int dox = x+dx-xpos;
int doy = y-ypos;

int availy = (y+glh) - (gocy+goch);
if (availy <0)
	availy = 0;
	
g.setClip(x+dx, y+yAdjust, glw , glh-(availy+yAdjust));

g.drawImage(currentFrame, dox, doy, Graphics.TOP| Graphics.LEFT);
	
// Restores the caller's clip so that later drawing is not limited to the last glyph's box.
g.setClip(gocx, gocy, gocw, goch);
	
	
y += yAdd;
	
	
	dx+= glyphs[charAt][2]-1+letterSpacing;
	}	
	
	catch(Exception e) {
		System.out.println("Exception while drawing Region of ch"+charAt);
	}
	
}	
else {
	dx+= spaceWidth;
}

}

}


	

/**
 * Returns the block height: lines times (lineHeight + lineGap), minus one lineGap.
 */
public int drawWrapped(Graphics g, String text, int x1, int y1, int alignment, int maxwidth)
{

int x = x1;
int y = y1;

int h = 0;

try{

int align = alignment;
int maxw = maxwidth;

int i = 0;

int dx = 0;

int lastSpace = 0;
int lastDx = 0;
int start = 0;

Vector buffer = new Vector();


int oldDx = 0;
// Word wrap code...
for (i=0; i<text.length(); i++) {
char ch = text.charAt(i);
char charAt = ch;
// dx is the width of the current word and lastDx is the width of the line so far, including
// spaces. At each space, if the word does not fit, the text up to the previous space becomes a
// line and the word starts the next line.
if (ch != ' ') 
{
dx += glyphs[charAt][2]-1+letterSpacing;	
}
else 
{

if (lastDx + dx > maxw)
{
	buffer.addElement(text.substring(start, lastSpace));
	
	start = lastSpace+1;
	
	lastDx = dx;
	dx = 0;
	
}
lastSpace = i;

lastDx += (dx + spaceWidth);
dx = 0;

}

}	

// Example: maxw 50, "aa bb", each word 30 wide, spaceWidth 4. After the space lastDx is 34, and
// 34+30 = 64 > 50, so "aa" and then "bb" become two lines.
if (lastDx + dx > maxw)
{
	buffer.addElement(text.substring(start, lastSpace));
	start = lastSpace+1;	
}

buffer.addElement(text.substring(start, text.length()));

// Example: 3 lines, lineHeight 10, lineGap 2 give a height of 34, so VCENTER moves the block up
// 17.
if ( (align & Graphics.VCENTER) !=0) {	
y -= ((buffer.size() * (lineHeight+lineGap))-lineGap) >> 1;
}

if ( (align & Graphics.BOTTOM) !=0) {	
y -= ((buffer.size() * (lineHeight+lineGap))-lineGap);
}


// The block has already been shifted vertically, so each line is anchored at TOP and keeps only
// its horizontal alignment.
if ( (align & Graphics.HCENTER) !=0) {	
align = Graphics.TOP | Graphics.HCENTER;
}
else if ( (align & Graphics.RIGHT) !=0) {
align = Graphics.RIGHT | Graphics.TOP;	
}
else {
align = Graphics.LEFT | Graphics.TOP;
}

for (int index=0; index<buffer.size(); index++) {
drawText(g, (String)buffer.elementAt(index), x, y+(index*(lineHeight+lineGap)), align);
h += lineHeight + lineGap;
}
}
catch (Exception e) {
	System.out.println("E:"+e);
}
	

	return (h-lineGap);
}

/**
 * Splits the text exactly as drawWrapped does, without drawing, so both give the same height for
 * the same text and width.
 */
public int measureWrappedHeight(String text, int maxwidth)
{
int h = 0;

try{

int maxw = maxwidth;

int i = 0;

int dx = 0;

int lastSpace = 0;
int lastDx = 0;
int start = 0;

Vector buffer = new Vector();


int oldDx = 0;
// Word wrap code...
for (i=0; i<text.length(); i++) {
char ch = text.charAt(i);
char charAt = ch;
if (ch != ' ') 
{
dx += glyphs[charAt][2]-1+letterSpacing;	
}
else 
{

if (lastDx + dx > maxw)
{
	buffer.addElement(text.substring(start, lastSpace));
	
	start = lastSpace+1;
	
	lastDx = dx;
	dx = 0;
	
}
lastSpace = i;

lastDx += (dx + spaceWidth);
dx = 0;

}

}	

if (lastDx + dx > maxw)
{
	buffer.addElement(text.substring(start, lastSpace));
	start = lastSpace+1;	
}

buffer.addElement(text.substring(start, text.length()));

for (int index=0; index<buffer.size(); index++) {
	
buffer.elementAt(index);
h += lineHeight + lineGap;
}
}
catch (Exception e) {
	System.out.println("E:"+e);
}
	

	return (h-lineGap);
}

}
