/*
 * Tracks a paddle holding up to five stacked tile types, its horizontal position and two sprite
 * animations. handleKey only sets position and flags; update advances the running animations and
 * clears each flag when its animation reports false; render draws the stack animation, the
 * character and each held tile. pop removes the top tile.
 */
import javax.microedition.lcdui.Graphics;

public final class Paddle
{
    /**
     * Slot 0 is the bottom; -1 marks an empty slot.
     */
    public int stack[];
    public int paddleX, rowY;
    public int stackTop;    // index of the top tile on the paddle, -1 when empty
    public SpriteSheet stackAnim;
    private SpriteSheet fidoAnim;
    private boolean dropping;
    private boolean catching;
    private boolean moving;
        
    
    public Paddle()
    {
     stack = new int[]{-1, -1, -1, -1, -1};
    
     stackAnim = new SpriteSheet ("/stack.png","/stack.bin");
	 fidoAnim = new SpriteSheet ("/actor_fido.png","/actor_fido.bin");

	 fidoAnim.load();
     stackAnim.load();

    paddleX = 57;  	// leftmost slot
    rowY = 156;		// paddle row

    stackTop = -1; //paddle starts empty
    
        
    }
    
    
    
    
    
    public final void handleKey(int key)
    {
    switch (key) 
       {
       	case 1:
	       	 // Steps are 31 px, so x runs 57, 88, 119, 150, 181, which gives five positions.
	       	 if (paddleX > 57) {
	         moving = true;
	         paddleX -= 31;
	     	}
       	break;
		case 2:
	     	 if (paddleX < 181) {
	         moving = true;
	         paddleX += 31;
	     	}
       	break;
              	        	 
       // Starts both the stack drop and the character catch animations at once.
       case 3:
       
       catching = true;  
		 dropping = true;		 
       break;
       }
     }
     	   
    
        
    public final void update()
    {   
    	if (dropping) {
    		// The stack animation is chosen by the tile count (stackTop+1) and is reset to its
    		// first frame when it finishes.
    		if (!stackAnim.advanceFrame(stackTop+1))	{	
     		System.out.println("Anim updated..Anim no.."+(stackTop+1));	
    		dropping = false;
    		stackAnim.resetFrame(stackTop+1);    
    	}
    }    

    	if (catching)
   		if (!fidoAnim.advanceFrame(1)) {
    		catching = false;
    		fidoAnim.resetFrame(1);    		
    	}	
    	if (moving)
   		if (!fidoAnim.advanceFrame(0)) {
    		moving = false;
    		fidoAnim.resetFrame(0);    		
    	}	  	
    	
	}  
    
    

    /**
     * Returns -1 when the paddle is empty, leaving the stack unchanged.
     */
    public final int pop()
    {
     int type = -1;   // non existent
     if(stackTop > -1){
      type = stack[stackTop];
      stack[stackTop] = -1;  //top = -1
      stackTop--;
     }     
     return type;
    }
    
    
    
    int buffer[] = new int[4];
    
    public final void render(Graphics g)
    {
    	// The stack sprite is picked by the tile count, so an empty paddle uses animation 0.
    	if (dropping)
    		stackAnim.paintCurrentFrame (g, stackTop+1, paddleX, rowY);
	    else if (stackTop+1 >= 0)
	    	stackAnim.drawFrame(g, stackTop+1, paddleX, rowY);	
     	
     	// The character is drawn at a fixed spot; moving takes priority over catching.
     	if (moving)
	    	fidoAnim.paintCurrentFrame (g, 0, 25+180, 236-25);	
	    else if (catching) {
	    	fidoAnim.paintCurrentFrame (g, 1, 25+180, 236-25);	
    	}
	else fidoAnim.drawFrame(g, 0, 25+180, 236-25);	
    
	// Each occupied slot is drawn 12 px above the one below it. For example, with stackTop 2, slot
	// 0 is drawn at rowY+27 and slot 2 at rowY+3. A value outside 0–10 reuses the previous tile.
	int tile = -1;	
	if (stackTop>=0) {
     for(int y=0; y < stack.length; y++){
      if(stack[y] != -1)  
      {
     if (stack[y] == 0)	
     {
     tile = 0;	          
     }   
     else if (stack[y] == 1)	
	     {
	     tile = 1;	        
     }  
     else if (stack[y] == 2)	
	     {
	     tile = 2;	        
     }  
     else if (stack[y] == 3)	
	     {
	     tile = 3;	        
     }  
     else if (stack[y] == 4)	
	     {
	     tile = 4;	        	     
     }  
     else if (stack[y] == 5)	
	     {
	     tile = 5;	     
     }	     
     
	     else if (stack[y] == 6)	
		     {
		     tile = 6;
	     }	     
	     
	     else if (stack[y] == 7)	
		     {
		     tile = 7;
	     } 
	     
	     else if (stack[y] == 8)	
		     {
		     tile = 8;
	     } 
	     
	     else if (stack[y] == 9)	
		     {
		     tile = 9;
	     }
	     else if (stack[y] == 10)	
		     {
		     tile = 10;
	     }
	     
	     GameScreen.tileSprite.paintCurrentFrame(g, tile, paddleX, rowY+3+stackTop*12-y*12);
     }
     }
    	}
}
}
