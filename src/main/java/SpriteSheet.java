/*
 * Loads one image and a binary description of it, then draws composite frames from it. Each frame
 * is a list of modules: rectangles cut from the image, each placed at an offset with one of eight
 * transforms. Sequences list frames with offsets, and sequenceIndex holds the current step of each
 * sequence, which the next, advance and reset methods change. load must succeed before any drawing
 * or query, because every array is filled by loadData.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
	private Image image = null;
	
	private String imagePath;
	private String dataPath;
	
	/**
	 * Per rectangle: x, y, width and height in the image, in the order drawRegion takes them.
	 */
	private short[][] sourceRects;
	/**
	 * Per frame, per module: source rectangle id, x offset, y offset and transform index.
	 */
	private short[][][] modules;
	/**
	 * Per frame, four values read from the file and returned as a copy by getFrameBox.
	 */
	private int[][] frameBoxes;
	/**
	 * Per sequence, per step: frame id, x offset and y offset.
	 */
	private short[][][] sequences;
	private short[] sequenceIndex;
	
	/* Constant array necessary for the graphics.drawRegion(); function -> transformations on the canvas*/
	private static byte[] TRANSFORMS = new byte[] {
		javax.microedition.lcdui.game.Sprite.TRANS_NONE,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
	};
	
	/* File format version, check this on loading SpriteSheet files */
	private int formatVersion;

	public SpriteSheet(String imgPath, String datPath) {
		this.imagePath = imgPath;
		this.dataPath = datPath;		
	}

	/* Imports the sprite data from the resources specified on disk */
	public final boolean load() {
		// Both loads run even if the first fails, so one call tries the image and the data.
		boolean r_image = loadImage();
		boolean r_data = loadData();
		if(r_image && r_data) {
			return true;
		} else {
			return false;
		}
	}
	
	/* Reads two bytes of a stream as a little-endian signed short value */
	private int readUnsignedShort(DataInputStream iStream) throws IOException {
		// Reads the low byte first. Despite the name the result is signed: bytes 0x34, 0x12 give
		// 4660, and 0xFF, 0xFF give 0xFFFF, which shifting left 16 and back right 16 turns into
		// -1.
		byte[] buf = new byte[2];
		iStream.readFully(buf, 0, 2);
		
		// Sign-extend the 16-bit value
		int unsignedShort = (buf[0] & 0xff) | ((buf[1] & 0xff) << 8);
		return (unsignedShort << 16) >> 16;
	}
	
	/* Loads the spritesheet image specified by parameters*/
	private boolean loadImage() {		
		// An image that is already loaded is kept and counts as success, so load can be called
		// again.
		if(this.image != null) {
			return true;	
		}
		
		try {
			// For the sprite images
			this.image = Image.createImage(this.imagePath);
			return true;
		} catch (Exception ex) {
			
			try {
				// Retries the resource with a leading slash.
				this.image = Image.createImage("/" + this.imagePath);
				return true;
			} catch (Exception ex3) {
			    System.out.println("Exception while loading Sprite Image:" + ex3.toString());
				return false;
			}
			
		}
	}
	
	/* Loads the data from the sprite file */
	private boolean loadData() {
		DataInputStream iStream = null;
		try {
			iStream = new DataInputStream(Class.forName("SpriteSheet").getResourceAsStream(dataPath));
			
			/* Check for file format compatibility */
			formatVersion = readUnsignedShort(iStream);
			// Any version but 1 stops reading and returns false. The finally block still closes
			// the stream.
			if(formatVersion != 1) {
				return false;
			}
			
			/* Read data */
			readUnsignedShort(iStream); // unused value
			
			/* Load the sourcerects */
			int rectCount = readUnsignedShort(iStream);
			sourceRects = new short[rectCount][4];
			for(int i = 0; i < rectCount; i++) {
				sourceRects[i][0] = (short) readUnsignedShort(iStream);
				sourceRects[i][1] = (short) readUnsignedShort(iStream);
				sourceRects[i][2] = (short) readUnsignedShort(iStream);
				sourceRects[i][3] = (short) readUnsignedShort(iStream);
			}
			
			/* Read the frames */
			int frameCount = readUnsignedShort(iStream);
			// All counts in the file are sign-extended shorts. Each record must follow in exactly
			// this order: rectangles, then frames with their modules and box, then sequences.
			modules		= new short[frameCount][][];
			frameBoxes 	= new int[frameCount][4];
			
			for(int i = 0; i < frameCount; i++) {
				int moduleCount = readUnsignedShort(iStream);
				modules[i] = new short[moduleCount][4];
				
				for(int j = 0; j < moduleCount; j++) {
					modules[i][j][0] = (short) readUnsignedShort(iStream); // source rect id of this frame part
					modules[i][j][1] = (short) readUnsignedShort(iStream); // x-position of the part
					modules[i][j][2] = (short) readUnsignedShort(iStream); // y-position of the part
					modules[i][j][3] = (short) readUnsignedShort(iStream); // transformation of the part
				}
				
				/* Read the frame box */
				frameBoxes[i][0] = readUnsignedShort(iStream);
				frameBoxes[i][1] = readUnsignedShort(iStream);
				frameBoxes[i][2] = readUnsignedShort(iStream);
				frameBoxes[i][3] = readUnsignedShort(iStream);
			}
			
			/* Read individual motion sequences */
			int sequenceCount = readUnsignedShort(iStream);
			sequences = new short[sequenceCount][][];
			sequenceIndex = new short[sequenceCount];
			for(int i = 0; i < sequenceCount; i++) {
				sequenceIndex[i] = 0; // Always start with frame 0
				int moduleCount = readUnsignedShort(iStream);
				sequences[i] = new short[moduleCount][3];
				for(int j = 0; j < moduleCount; j++) {
					sequences[i][j][0] = (short) readUnsignedShort(iStream); // frame id
					sequences[i][j][1] = (short) readUnsignedShort(iStream); // x-position of the frame
					sequences[i][j][2] = (short) readUnsignedShort(iStream); // y-position of the frame
				}
			}
		} catch(Exception e) {
		    System.out.println("Exception while loading Sprite Data:" + e.toString());
		    e.printStackTrace();
		    return false;
		} finally {
			try {
				iStream.close();
			} catch(Exception e) {
			}
		}
		return true;
	}
	
	public final int getMinX(int position) {
		// Starts at 1000, so a frame with no modules reports 1000.
		short min = 1000;
		int i = 0;
		
		while(i < modules[position].length) {
			if(min > modules[position][i][1]) {
				min = modules[position][i][1];
			}
			i++;
		}
		return (min);
	}
	
	public final int getMinY(int position) {
		short min = 1000;
		int i = 0;
		while(i < modules[position].length) {
			if(min > modules[position][i][2]) {
				min = modules[position][i][2];
			}
			i++;
		}
		return (min);
	}

	@SuppressWarnings("static-access")
	public final int getWidth(int position) {
		// Right edge is module x plus its rectangle width. Because max starts at 0, for modules at
		// x -4 width 10 and x 2 width 8 the result is 10 - (-4) = 14.
		int max = 0;
		int i = 0;
		while(i < modules[position].length) {
			if(max < modules[position][i][1] + sourceRects[modules[position][i][0]][2]) {
				max = modules[position][i][1] + sourceRects[modules[position][i][0]][2];
			}
			i++;
		}
		return max - getMinX(position);
	}
	
	@SuppressWarnings("static-access")
	public final int getHeight(int position) {
		int max = 0;
		int i = 0;
		while(i < modules[position].length) {
			if(max < modules[position][i][2] + sourceRects[modules[position][i][0]][3]) {
				max = modules[position][i][2] + sourceRects[modules[position][i][0]][3];
			}
			i++;
		}
		return max - getMinY(position);
	}
	
	@SuppressWarnings("static-access")
	public final void drawFrame(Graphics g, int frameId, int x, int y) {
		// Module offsets are relative to x and y. The matching translate at the end restores the
		// origin for later drawing.
		g.translate(x, y);
		for(int i = 0; i < this.modules[frameId].length; i++) {
			short partModuleId = this.modules[frameId][i][0];
			short offsetx 	= this.modules[frameId][i][1];
			short offsety 	= this.modules[frameId][i][2];
			short trans 	= this.modules[frameId][i][3];
			
			try {
				// Anchoring the centre at offset plus half the size puts an untransformed module's
				// top-left at its offset. A rotated module keeps the same centre.
				g.drawRegion(this.image, 
						this.sourceRects[partModuleId][0], 
						this.sourceRects[partModuleId][1], 
						this.sourceRects[partModuleId][2], 
						this.sourceRects[partModuleId][3], 
						TRANSFORMS[trans], 
						offsetx + (this.sourceRects[partModuleId][2] >> 1), 
						offsety + (this.sourceRects[partModuleId][3] >> 1), 
						Graphics.VCENTER | Graphics.HCENTER
						);
			} catch(Exception e) {
				// A failing module is reported and skipped, and the loop goes on to the next one.
				System.out.println("" + this.imagePath + " error:" 
						+ e + "in module no:" + partModuleId);
			}
			
		}
		g.translate(-x, -y);
	}
	
	public final int[] getFrameBox(int frameId) {
		int[] window = new int[4];
		// Copying lets callers shift the box, as getCurrentBox does, without changing the stored
		// one.
		System.arraycopy(this.frameBoxes[frameId], 0, window, 0, window.length);
		return window;
	}
	
	public final int[] getCurrentBox(int sequenceId) { /* Retrieves the box of the current frame, offset by its position in the sequence */
		int[] frameBox = getFrameBox(this.sequences[sequenceId][this.sequenceIndex[sequenceId]][0]);
		frameBox[0] += this.sequences[sequenceId][this.sequenceIndex[sequenceId]][1];
		frameBox[1] += this.sequences[sequenceId][this.sequenceIndex[sequenceId]][2];
		return frameBox;
	}
	
	public final int getSequenceLength(int sequenceId) {
		return this.sequences[sequenceId].length;
	}
	
	public final void nextFrame(int sequenceId) {
		if(this.sequences[sequenceId].length != 0) {
			// Wraps to the start, so with 3 steps the index goes 2 to 0. The length check avoids a
			// modulo by zero.
			this.sequenceIndex[sequenceId] = (short) ((this.sequenceIndex[sequenceId] + 1) % this.sequences[sequenceId].length);
		}
	}
	
	public final void drawCurrentFrame(Graphics g, int sequenceId, int x, int y) {
		// Translations nest: x and y here, then the step's own offset inside drawFrame.
		g.translate(x, y);
		if(this.sequences[sequenceId].length != 0) {
			this.drawFrame(g, 
					this.sequences[sequenceId][this.sequenceIndex[sequenceId]][0],
					this.sequences[sequenceId][this.sequenceIndex[sequenceId]][1],
					this.sequences[sequenceId][this.sequenceIndex[sequenceId]][2]
					);
		}
		g.translate(-x, -y);
	}
	
	/**
	 * Does not wrap. With 3 steps, calls move 0 to 1 and 1 to 2 and return true, then return false
	 * at 2. An empty sequence returns true without moving.
	 */
	public final boolean advanceFrame(int sequenceId) {
		boolean ret = false;
		if(this.sequences[sequenceId].length == 0) {
			ret = true;
		} else if(this.sequenceIndex[sequenceId] < this.sequences[sequenceId].length - 1) {
			this.sequenceIndex[sequenceId]++;
			ret = true;
		}
		return ret;
	}
	
	public final void paintCurrentFrame(Graphics g, int sequenceId, int x, int y) {
		// Unlike drawCurrentFrame this has no empty check, so the sequence must have at least one
		// step. Sprite passes its style here as the sequence id.
		g.translate(x, y);
		this.drawFrame(g, 
				this.sequences[sequenceId][this.sequenceIndex[sequenceId]][0],
				this.sequences[sequenceId][this.sequenceIndex[sequenceId]][1],
				this.sequences[sequenceId][this.sequenceIndex[sequenceId]][2]
				);
		g.translate(-x, -y);
	}
	
	// Resets the current sequence
	public final void resetFrame(int sequenceId) {
		this.sequenceIndex[sequenceId] = 0;
	}
	
	public final void resetAllFrames() {
		// Every sequence goes back to its first step, as loadData left them.
		for(int i = 0; i < this.sequences.length; i++) {
			this.sequenceIndex[i] = 0;
		}
	}

}
