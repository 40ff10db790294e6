/*
 * Sets up a menu-driven racing game on top of BSMenu with a HoverRaceCanvas and routes its
 * commands: finishing a race, showing results, adding or removing the title image on the main
 * menu, and viewing best scores. Results and best scores are drawn by the nested hiScores canvas.
 * It reads the canvas's cup, score and carriedScores, and reads and updates the game's packed
 * topScore. Each hiScores paint restarts a ten-second timer whose task fakes a key press, so the
 * screens advance on their own. The exit flag set during painting decides whether that press
 * returns to the main menu or repaints.
 */
import com.bsg.nokiacolor.BSMenu;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

////////////////////////////////////////////////////////////////////////////////	
// HoverRace
////////////////////////////////////////////////////////////////////////////////
public class HoverRace extends BSMenu
{
	//////////////////////////////////////////////////////////////////////////////	
	// HoverRace
	//////////////////////////////////////////////////////////////////////////////
	public HoverRace()
	{
		super( new HoverRaceCanvas(), true, false, new int [] { 0, 0 } );

		// get the optional control layout
		{
			String opt = getAppProperty("BSG_Options_Layout");
			
			// Turning null into an empty string lets the equals checks below run without a null
			// check; any value other than Left, Right or None also leaves optSide unchanged.
			if ( opt == null )
			{
				// no layout given: keep the canvas default
				opt = "";
			}
			
			if ( opt.equals( "Left" ) )
			{
				((HoverRaceCanvas)canvas).optSide = HoverRaceCanvas.OPTLEFT;
			}
			else if ( opt.equals( "Right" ) )
			{
				((HoverRaceCanvas)canvas).optSide = HoverRaceCanvas.OPTRIGHT;
			}
			else if ( opt.equals( "None" ) )
			{
				((HoverRaceCanvas)canvas).optSide = HoverRaceCanvas.OPTNONE;
			}
		}
		
		System.gc();
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Command action
	//////////////////////////////////////////////////////////////////////////////
	public void commandAction(Command c,Displayable d)	
	{		
		// Commands are matched by reference, and anything unmatched falls through to BSMenu.
		if(c==HoverRaceCanvas.RaceComplete)
		{
			((HoverRaceCanvas)canvas).endRace( display );
		}
		else if(c==HoverRaceCanvas.showScores)
		{
			try
			{
				// Deleting the record store and removing commands[1] share one try, so if the
				// deletion throws, the command stays on the menu; errors are ignored.
				RecordStore.deleteRecordStore( "Save" ); 
				removeMainMenuCommand(commands[1]);
			}   
			catch ( Exception e ){}
			
			// This recursive call runs the addGrfx branch to append the title image before the
			// end-of-game results screen is shown.
			commandAction(HoverRaceCanvas.addGrfx, null);
			display.setCurrent(new hiScores(this,true));
		}
		else if(c==HoverRaceCanvas.remGrfx)
		{
			mainMenu.delete(0);
			System.gc();
		}
		else if(c==HoverRaceCanvas.addGrfx)
		{
			System.gc();
			// A missing or unreadable image is ignored, leaving the menu without it.
			try { mainMenu.append(Image.createImage("/titlesm.png")); }
			catch (Exception e) {}
		}
		else if(c==commands[7])
		{
			// With endOfGame false, the first paint goes straight to the best-scores table rather
			// than the race results.
			previous=mainMenu;
			display.setCurrent(new hiScores(this,false));
		}
		else super.commandAction(c,d);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// hiScores
	//////////////////////////////////////////////////////////////////////////////
	private static class hiScores extends FullCanvas
	{
		/**
		 * When true, the next key press, real or from Delay, returns to the main menu; when false
		 * it only repaints.
		 */
		boolean exit;
		/**
		 * Selects the race-results view on the first paint and is cleared there, so the following
		 * repaint shows the best-scores view.
		 */
		boolean EOG;
		private Timer timer;
		private HoverRace game;
		
		hiScores(HoverRace game, boolean endOfGame)
		{
			super();
			this.game=game;
			exit=false;
			EOG=endOfGame;
		}
		
		public void keyPressed(int k)
		{
			// Cancelling stops a pending auto-advance from firing again after a real key press.
			if(timer!=null)
			{
				timer.cancel();
			}
			timer = null;
			if(exit)
			{
				game.display.setCurrent(game.mainMenu);
			}
			else repaint();
		}
		
		public void paint(Graphics g)
		{
			int cupMask[] = new int[] {0xff,0xff00,0xff0000};
			int cup = ((HoverRaceCanvas)game.canvas).cup;
			
			if(timer!=null)
			{
				timer.cancel();
			}
			// Every paint restarts a 10000 ms timer, so the screen advances on its own ten seconds
			// after it was last drawn.
			timer = new Timer();
			timer.schedule( new Delay(this), 10000 );
			
			if(EOG)
			{
				EOG=false;
				// Three best scores are packed one byte per cup: cup 0 in bits 0-7, cup 1 in bits
				// 8-15, cup 2 in bits 16-23. With topScore 0x051203 and cup 1, (0x051203 & 0xff00)
				// >> 8 gives 0x12, which is 18. The cup must be 0 to 2, or cupMask throws.
				if(((game.topScore&cupMask[cup])>>(cup*8))>=game.canvas.getScore())
				{
					// No new best for this cup, so the next press leaves. Otherwise exit stays
					// false and the next press repaints into the best-scores view, which records
					// the new score.
					exit=true;
				}
				int boxWidth;
				int split;
				int lineHeight;
				try
				{
					g.drawImage(Image.createImage("/win.png"),0,0,0);
				}
				catch (Exception e){}
				
				g.setFont(game.canvas.getFont(game.canvas.langA[1]));
				lineHeight=g.getFont().getHeight();
				boxWidth=g.getFont().stringWidth(game.canvas.langT[13])+10+g.getFont().stringWidth(game.canvas.langT[9]);
				// split puts the columns beside the centre so the right-aligned labels and left-aligned
				// values sit 10 px apart inside a centred box. With a label width of 60 and a
				// value width of 20, the split is (60-20)/2-5 = 15. Labels end at centre+15,
				// values start at centre+25, and the 90 px box spans centre-45 to centre+45.
				split=(g.getFont().stringWidth(game.canvas.langT[13])-g.getFont().stringWidth(game.canvas.langT[9]))/2-5;
				g.setColor(0xffffff);
				// The box starts just above the header row at centre-2*lineHeight and ends just
				// below centre+3*lineHeight, the bottom of the fourth bottom-anchored row.
				g.fillRect(getWidth()/2-boxWidth/2-2, getHeight()/2-(lineHeight*4)/2-2, boxWidth+4, lineHeight*5+4);
				g.setColor(0x000000);
				g.drawRect(getWidth()/2-boxWidth/2-2, getHeight()/2-(lineHeight*4)/2-2, boxWidth+4, lineHeight*5+4);
				
				g.drawString(game.canvas.langT[11],getWidth()/2+split,getHeight()/2-lineHeight*2,Graphics.TOP | Graphics.RIGHT);
				g.drawString(game.canvas.langT[9],getWidth()/2+split+10,getHeight()/2-lineHeight*2,Graphics.TOP | Graphics.LEFT);
				// names has four entries, so carriedScores must have at most four rows or the
				// loops below index past it.
				String [] names=new String [] {game.canvas.langT[1],game.canvas.langT[2],game.canvas.langT[3],game.canvas.langT[4]};
				
				int [][]points = ((HoverRaceCanvas)game.canvas).carriedScores;

				// sort
				for(int s=0;s<points.length-1;s++)
				{
					for(int t=s+1;t<points.length;t++)
					{
						if(points[t][0]>points[s][0])
						{
							int hi=points[s][0];
							String sp=names[s];
							points[s][0]=points[t][0];
							points[t][0]=hi;
							names[s]=names[t];
							names[t]=sp;
						}
					}
				}
				for(int s=0;s<points.length;s++)
				{
					g.drawString(names[s],getWidth()/2+split,getHeight()/2+lineHeight*s,Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(points[s][0]+"",getWidth()/2+split+10,getHeight()/2+lineHeight*s,Graphics.BOTTOM | Graphics.LEFT);
				}
				// Reference comparison is valid here because the entries of names are the langT
				// strings themselves. This checks whether the player finished first.
				if(names[0]==game.canvas.langT[1])
				{
					lineHeight=g.getFont().getHeight();
					boxWidth=g.getFont().stringWidth(game.canvas.langT[10])+4;
					g.setColor(0xffffff);
					g.fillRect(getWidth()/2-(boxWidth)/2-2, 0, boxWidth+4, lineHeight+4);
					g.setColor(0x000000);
					g.drawRect(getWidth()/2-(boxWidth)/2-2, 0, boxWidth+4, lineHeight+4);
					g.drawString(game.canvas.langT[10],getWidth()/2,4,Graphics.TOP | Graphics.HCENTER);
					game.canvas.playSound(((HoverRaceCanvas)game.canvas).wonMelody);
				}
				// names[3] is last place only when carriedScores has four rows.
				if(names[names.length-1]==game.canvas.langT[1])
				{
					game.canvas.playSound(((HoverRaceCanvas)game.canvas).deadMelody);
				}
			}
			else
			{
				int boxWidth;
				int split;
				int lineHeight;
				try
				{
					g.drawImage(Image.createImage("/win.png"),0,0,0);
				}
				catch (Exception e){}
				
				g.setFont(game.canvas.getFont(game.canvas.langA[5]));
				lineHeight=g.getFont().getHeight();
				boxWidth=g.getFont().stringWidth(game.canvas.langT[12])+10+g.getFont().stringWidth(game.canvas.langT[9]);
				split=(g.getFont().stringWidth(game.canvas.langT[12])-g.getFont().stringWidth(game.canvas.langT[9]))/2-5;
				g.setColor(0xffffff);
				g.fillRect(getWidth()/2-boxWidth/2-2, getHeight()/2-(lineHeight*2)-2, boxWidth+4, lineHeight*4+4);
				g.setColor(0x000000);
				g.drawRect(getWidth()/2-boxWidth/2-2, getHeight()/2-(lineHeight*2)-2, boxWidth+4, lineHeight*4+4);
				
				g.drawString(game.canvas.langT[5],getWidth()/2+split,getHeight()/2-lineHeight*2,Graphics.TOP | Graphics.RIGHT);
				g.drawString(game.canvas.langT[6],getWidth()/2+split,getHeight()/2,Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(game.canvas.langT[7],getWidth()/2+split,getHeight()/2+lineHeight,Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(game.canvas.langT[8],getWidth()/2+split,getHeight()/2+lineHeight*2,Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(game.canvas.langT[9],getWidth()/2+split+10,getHeight()/2-lineHeight*2,Graphics.TOP | Graphics.LEFT);
				
				// Writes the new best into this cup's byte by clearing it, then adding the shifted
				// score. With topScore 0x051203, cup 1 and score 32, 0x051203 & ~0xff00 =
				// 0x050003, and adding 32<<8 gives 0x052003.
				if(((game.topScore&cupMask[cup])>>(cup*8))<game.canvas.getScore())
				{
					game.topScore&=~cupMask[cup];
					game.topScore+=game.canvas.getScore()<<(cup*8);
					game.canvas.playSound(((HoverRaceCanvas)game.canvas).topscoreMelody);
				}
				// Row s shows cup 2-s, so cup 2 sits beside langT[6] at centre and cup 0 beside
				// langT[8] two lines lower.
				for(int s=0;s<3;s++)
				{
					g.drawString(((game.topScore&cupMask[3-1-s])>>((3-1-s)*8))+"",getWidth()/2+split+10,getHeight()/2+lineHeight*s,Graphics.BOTTOM | Graphics.LEFT);
				}
				// This view always ends on the next key press or timeout.
				exit=true;
			}
		}
		
		/**
		 * A timer task that acts as a key press, calling keyPressed with key code 0 from the
		 * timer's thread.
		 */
		private static class Delay extends TimerTask 
		{
			private final hiScores screen;
			
			private Delay ( hiScores screen )
			{
				this.screen = screen;
			}
			
			public void run()
			{
				screen.keyPressed(0);
			}
		}
	}
}
