/*
 * Static helpers for a game: bounded random numbers, reading a text resource into textData and
 * fetching "<>"-separated strings from it, reading level data, tiling an image over a rectangle,
 * and parsing a grid string. loadText must run before getString, and random must be assigned
 * before randomInt is used.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils
{
	public static Image loadingImage, loadingBar;		
	public static Random random;
	
	public static int randomInt (int limit)
	{
        // nextInt(limit) needs a positive limit and already returns 0 to limit-1.
        return Math.abs ( random.nextInt (limit));
	}			
	
/*****************************************************************************************************************/
	static String textData;
	
	public static void loadText (String file)
	{

		InputStream in = new DataInputStream (new String().getClass().getResourceAsStream(file));
		
		StringBuffer contents =  new StringBuffer();
		
		int character;			
			
		try
        {
		// Each byte becomes one char with the same value from 0 to 255; multi-byte encodings are
		// not decoded.
		while((character = in.read()) != -1)
		{
             contents.append((char) character);			 
		}
		in.close();
        }
		catch(Exception e)
        {
			System.out.println("Exception while reading String."+e);
        }

	// If reading fails partway, textData still holds whatever was read before the failure.
	textData = new String(contents);			
	}

/**********************************************************************************************************************/  
 
 public static String getString(int i)
   {
   try
   {
   // Skips i separators. Example: "Hi<>Bye<>End" with i=1 gives strt 4 and end 7, returning "Bye";
   // the last entry needs no trailing separator because end falls back to the length.
   int strt = 0;
   while ( i != 0 )
      {
      strt = textData.indexOf("<>", strt);
      strt +=2;
      i--;
   }
   
   int end = textData.indexOf("<>", strt);
   
   if(end == -1)
   {
   end = textData.length();
   }
   
   return textData.substring (strt, end);
   }
 
 
   catch (Exception e)
   {
   e.printStackTrace();
   }
   
    return "Error in getString";
  }

static String levelData;
/*****************************************************************************************************************/
	
	/**
	 Reads the whole resource file into levelData.
	*/	
	public static void loadLevelData (String file)
	{

		try
		{
		InputStream in = new DataInputStream (new String().getClass().getResourceAsStream(file));
		
		StringBuffer contents =  new StringBuffer();
		
		int character;			
		
		// Reads byte by byte into a char per byte, the same way as loadText.
		character = in.read();
		
		while(character!=-1)
		{
                    contents.append((char) character);
                    character = in.read();
		}
		in.close();

	levelData = new String (contents);			
		}
		catch(Exception e)
		{
                    System.out.println("Exception while reading level data." + e);
                    e.printStackTrace();
		}
            		

	}

/*****************************************************************************************************************/	

	
public static void fillTiled(Graphics g, int coords[], Image tile)
{
	// Saves the caller's clip, clips to coords {x, y, width, height}, tiles from the top-left
	// corner so the last row and column are cut by the clip, then restores the clip.
	int prevx = g.getClipX();
	int prevy = g.getClipY();
	int prevw = g.getClipWidth();
	int prevh = g.getClipHeight();
	
	g.setClip(coords[0], coords[1], coords[2], coords[3] );
	
	for (int x = coords[0]; x < coords[0]+coords[2]; x+=tile.getWidth()){
		for (int y = coords[1]; y < coords[1]+coords[3]; y+=tile.getHeight()){
			// Anchor 0 is treated by MIDP as TOP|LEFT.
			g.drawImage(tile, x, y, 0);
	}		
	}

	g.setClip(prevx, prevy, prevw, prevh);	
}


/**
 * Splits data into a grid: the first two chars give the row and column counts,
 * cells end with "<>" and rows end with '^'.
 */
public static String [][] parseGrid(String data)
{

   // The counts are the raw character codes, not digit text.
   char maxRow = data.charAt(0);
   char maxCol = data.charAt(1);
   
   System.out.println("maxRow: "+(int)maxRow +"  maxCol: "+(int)maxCol);
   
   String [][] grid = new String [maxRow][maxCol];
   
   int len = data.length();
   
   int rowCount = 0;
   int colCount = 0;
   
   int strt = 2;
   
   for(int index = 0; index < len; index++)
      {
      if(data.charAt(index) == '<' && data.charAt(index+1) == '>')
         {
         try
         {
         grid[rowCount][colCount] = data.substring(strt,index);
         
         // The column and row indices stop at the last index, so extra cells overwrite the final
         // slot instead of going out of bounds.
         if(colCount < maxCol - 1)
            {
            colCount++;
         }
       }
   catch(Exception e)
      {
      System.out.println("Exception: "+e);
      }
      strt = index + 2;   
   }
   
   if(data.charAt(index) == '^')
   {
   // The next cell starts just after '^', at column 0 of the next row.
   strt = index + 1;
   colCount = 0;
   
   if(rowCount < maxRow - 1)
   {
   rowCount++;
   }   
 }
}
 
 return grid;
}

}
