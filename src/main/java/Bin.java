/*
 * Holds a 5x5 grid of tile values, with -1 marking an empty cell. It reports whether any cell is
 * still empty and paints each filled cell row by row from a fixed screen origin, using the sprite
 * shared through GameScreen.
 */
import javax.microedition.lcdui.Graphics;

public final class Bin						// 5x5 grid of placed tiles
{
    /**
     * Indexed as [row][column]; each entry is a tile value or -1 for empty.
     */
    public int cells[][] = new int[5][5];
    private int baseY;

    public Bin()
    {
    for (int y = 0; y < 5; y++) {
     for (int x = 0; x < 5; x++) {
    	 cells[y][x] = -1;
     }
    }//set all to -1
    
     // Vertical reference for drawing, so rows start at baseY + 10 and sit 12 pixels apart.
     baseY = 238;

	}
 

    
    public final boolean hasEmptySlot(){
     // Counts every empty cell instead of stopping at the first one; true means the count is above
     // zero.
     int count = 0;
     for (int y = 0; y < 5; y++) {
      for (int x = 0; x < 5; x++) {
       
    	   if (cells[y][x] == -1) {
    	  	count++;
       }
     }
    }
    if (count == 0)
        return false;
    else
    return true; 
   }
   
    
    
    public final void draw(Graphics g){
     
    	for (int y = 0; y < cells.length; y++) {
	     for (int x = 0; x < 5; x++) {
	     if (cells[y][x] != -1) {// not empty
	     
		     int tile = -1;
	     if (cells[y][x] == 0)	
	     {
	     tile = 0;
	     }  
	     else if (cells[y][x] == 1)	
		     {
		     tile = 1;
	     }  
	     else if (cells[y][x] == 2)	
		     {
		     tile = 2;
	     }  
	     else if (cells[y][x] == 3)	
		     {
		     tile = 3;
	     }  
	     else if (cells[y][x] == 4)	
		     {
		     tile = 4;
	     }  	            	     
		     
	     else if (cells[y][x] == 5)	
		     {
		     tile = 5;
	     }	     	     	     	     	     	
	     
	     else if (cells[y][x] == 6)	
		     {
		     tile = 6;
	     }	   
	     
	     else if (cells[y][x] == 7)	
		     {
		     tile = 7;
	     } 
	     
	     else if (cells[y][x] == 8)	
		     {
		     tile = 8;
	     } 
	     
	     else if (cells[y][x] == 9)	
		     {
		     tile = 9;
	     } 
	     else if (cells[y][x] == 10)	
		     {
		     tile = 10;
	     } 
		     
	     // Column x lands at 58 + 31x and row y at 248 + 12y, so cell [2][3] is painted at (151,
	     // 272).
	     GameScreen.tileSprite.paintCurrentFrame(g, tile, 44 + 14 + x * 31, baseY + 10 + y * 12);

	     }
       }
    }  
	}
}
