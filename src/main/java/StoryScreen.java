/*
 * Runs the story-driven game screen: it loads the images, builds the world, and then steers play,
 * dialog and endings from a queue of script commands. A loader calls loadImage for each index
 * below getImageCount(), and the extra last index wires up the world and then either restores a
 * save or starts a new game. After that, key events, update and paint all branch on mode (play,
 * dialog, win, lose) and on the paused flag. processScript takes tagged lines off pendingScript
 * and applies each one to the map, player, NPCs, message box or wait timer. saveGame and loadGame
 * store the map's serialized state as one record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class StoryScreen extends Scene {
	
	/**
	 * waitTimer starts with a zero duration, so the first script line runs at once; root_x and
	 * root_y are the screen point passed to rootMap.draw, 20 pixels below center.
	 */
	public StoryScreen(boolean shouldLoad) {
		this.gc = GameView.getInstance();
		this.waitTimer = new CountdownTimer(0L);
		
		this.root_x = this.gc.halfWidth;
		this.root_y = this.gc.halfHeight + 20;
		this.mode = MODE_PLAY;
		this.shouldLoad = shouldLoad ;
	}

	/**
	 * Order matters because the index constants below read from this array: 2 is border, 3 panel,
	 * 4 hp, 5 morale, 6 level digits, and entries from 23 onward are the NPC images.
	 */
	public final void start() {
		names = new String[] {
			
			"/arrow_0.png",
			"/arrow_1.png",
			
			"/border.png",
			"/panel.png",
			"/hp.png",
			"/morale.png",
			"/lv_number.png",
			
			"/ply_guard.png",
			"/ply_attack.png",
			"/ply_hit.png",
			
			"/eny_disappear.png",
			
			"/eny_normal_0.png",
			"/eny_normal_1.png",
			"/eny_normal_2.png",
			
			"/eny_attack_0.png",
			"/eny_attack_1.png",
			
			"/eny_hit_0.png",
			"/eny_hit_1.png",
			
			"/eff_0.png",
			"/eff_1.png",
			"/eff_2.png",
			"/eff_3.png",
			"/eff_4.png",
			
			"/npc_elder_down.png",
			"/npc_madam_down.png",
			"/npc_ling_up.png",
			"/npc_ling_down.png",
			"/npc_mo_right.png",
			"/npc_boy_left.png",
			"/npc_lei_down.png",
			"/npc_yu_down.png",
			"/npc_boss_down.png",
			
		};
		
		images = new Image[names.length];
		cached = new Hashtable();
	}
	
	public final int getImageCount() 
	{
		// Returns one more than the image count, so with 32 names a loader makes 33 calls, and the
		// last call (index 32) runs the world setup branch in loadImage.
		return images.length + 1;
	}

	public final boolean loadImage(final int index) {
		try 
		{
			// Runs only after every image slot is filled; Hashtable rejects null values, so a
			// missing image throws here and the method returns false.
			if (index >= images.length)
			{
	            /* Cache the NPC images by file name. */
				for (int i = IMAGE_CACHE_START; i < names.length; i++)
				{
	                cached.put(names[i] , images[i]);
	            }
				/* Read all needed text. */
				texts = GameUtil.splitByDelimiter(GraphicsUtil.getText(TEXT_LABELS), "/");
	            box = new MessageBox(10, gc.height - 60, gc.width - 20, 50, GraphicsUtil.font);
	            rootMap = new SpriteList(this , images ,cached );
	            player = new Map(this , images);
	            menu = new ItemList(gc.height - 100, GraphicsUtil.font);
	            
	            // Links map, player, inventory and weapon both ways before any map or save is
	            // loaded, because those loads act on these objects.
	            player.setMap(rootMap);
	            player.inventory = menu;
	            player.weapon = new Item(1);
	            menu.player = player;
	            
				// loadGame itself falls back to a new game when the store has no record.
				if ( shouldLoad )
	            {
	            	loadGame();
	            	return true;
	            }
	            else
	            {
	            	// Starting inventory of item ids; loadGame repeats the same list for an empty
	            	// store, so change both together.
	            	menu.addItem(new Item(1));
	            	menu.addItem(new Item(0));
	            	menu.addItem(new Item(2));
	            	menu.addItem(new Item(3));
	            	menu.addItem(new Item(3));
	            	menu.addItem(new Item(4));
	            	menu.addItem(new Item(5));
	            	menu.addItem(new Item(6));
	            	
	            	rootMap.loadMap(0);
	            	// If map 0 has a script, setScript switches to dialog mode and runs the
	            	// script's first commands.
	            	setScript( rootMap.script );
	            	return true;
	            }
			}
			images[index] = GraphicsUtil.loadImage(names[index]);
			
			return true;
		} 
		catch (Throwable e){
			System.gc();
			return false;
		}

	}

	public final void keyPressed(final int code, boolean mapped) {
		// Keys with no bit in the held-key mask are ignored.
		if (!mapped) {
			return;
		}
		
        final int key = gc.getGameAction(code);
        
        // pause
		if (paused) {
			switch(key) {
			case KEY_LEFT:
				// Adding TOP_MENU_COUNT - 1 keeps the modulo non-negative: moving left from index
				// 0 gives (0 + 2) % 3 = 2, wrapping to the save entry.
				menuIndex = (menuIndex + TOP_MENU_COUNT - 1) % TOP_MENU_COUNT;
				break;
			case KEY_RIGHT:
				menuIndex = (menuIndex + 1) % TOP_MENU_COUNT;
				break;
			case KEY_FIRE:
			case KEY_MENU:
				// Menu entries: 0 uses the selected item, 1 resumes play, 2 saves and then returns
				// to the main menu.
				switch(menuIndex) {
				case 0:
					menu.useSelected();
					break;
				case 1:
					backToGame();
					break;
				case 2:
					saveGame();
					gc.switchToFrame(new MenuScreen());
					break;
				}
				break;
			default:
				// Up and down scroll the item list only while the item entry is selected.
				if(menuIndex == 0) {
					switch(key) {
					case KEY_UP:
						menu.moveUp();
						break;
					case KEY_DOWN:
						menu.moveDown();
						break;
					}
				}

			}
			return;
		}
		
		
		switch(mode) {
		case MODE_PLAY:
			switch(key) {
			case KEY_FIRE:
				player.attack();
				break;
			case KEY_SHOOT:
				player.shoot();
				break;
			case KEY_MENU:
				openPauseMenu();
				break;
			}
			break;
		case MODE_DIALOG:
			box.handleKey(code, mapped);
			break;		    
		case MODE_WIN:
		case MODE_LOSE:
			box.handleKey(code, mapped);
			
			
			// Once the ending message has been read to the end, the game returns to the main menu.
			if(box.getMessageLength() == 0){
				gc.switchToFrame(new MenuScreen());
			}
			break;
		}	
	}

	/**
	 * In free play releasing a direction puts the player into the idle pose; movement comes from
	 * repeat events.
	 */
	public final void keyReleased(int code) {
		// Releasing a direction only affects free play; it works even while paused, unlike
		// keyRepeated.
		if (mode != MODE_PLAY) {
			return;
		}
		
        final int key = gc.getGameAction(code);
		switch(key) {
		case KEY_UP:
		case KEY_DOWN:
		case KEY_LEFT:
		case KEY_RIGHT:
			player.idle();
			break;
		}
	}

	public final void keyRepeated(int code) {
		// Walking comes only from repeat events, and only in unpaused free play.
		if (mode != MODE_PLAY || paused) {
			return;
		}
		
        final int key = gc.getGameAction(code);
		switch(key) {
		case KEY_UP:
			player.move(DIR_UP);
			break;
		case KEY_DOWN:
			player.move(DIR_DOWN);
			break;
		case KEY_LEFT:
			player.move(DIR_LEFT);
			break;
		case KEY_RIGHT:
			player.move(DIR_RIGHT);
			break;
		}
	}

	public final void paint(Graphics g) {
		try {
			g.setFont(GraphicsUtil.font);
			// Drawing priority: the pause menu replaces everything, then a hidden frame shows
			// plain black, and otherwise the map is drawn under the HUD or the message box.
			if (paused) {
				drawMenu(g);
				return;
			}
			
			if(hideFrame) {
				g.setColor(0);
				g.fillRect(0, 0, gc.width, gc.height);
				return;
			}
			
			rootMap.draw(g, root_x, root_y);


			// paint status or dialog
			if(mode == MODE_PLAY) {
				drawHpBar(g, 0, 0, player.energy, player.maxEnergy, player.combo, player.level);
			}
			else if (box.getMessageLength() <= 0)
				return;
			else {
				box.paint(g, images[BORDER_IMG], images[0]);
				
			}
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public final void paintProgress(Graphics g, int progress, int newMax) {
		g.setColor(0);
		g.fillRect(0, 0, gc.width, gc.height);
		
		g.setColor(0xa3b8cc);
	    // Integer percentage: progress 5 of 33 gives 5 * 100 / 33 = 15%.
	    g.drawString( progress * 100 / newMax + "%", gc.width - 15, gc.halfHeight, Graphics.BOTTOM|Graphics.RIGHT);
	    GraphicsUtil.drawProgressBar(g, 15, gc.halfHeight, gc.width - 30, progress, newMax);
	}

	public final void update() {
		
		try 
		{	
			switch(mode) {
			case MODE_PLAY:
				if(!paused) {
					rootMap.update();
				}
				break;
			case MODE_DIALOG:
				// The next script command runs only after the message box has been read to the
				// end; win and lose modes do nothing here.
				if(box.getMessageLength() == 0) {
					processScript();
				}
				break;
			}
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	/**
	 * When the host pauses the game, this opens the pause menu if in free play with no message
	 * showing.
	 */
	public final void pause() {
		openPauseMenu();
	}

	public final void hide() {
		gc.pause();
	}

	public final void show() {
		gc.resume();
	}

	private void processScript() {
		// Script lines are held back until any [WAIT] timer has run out.
		if(waitTimer.remaining() == 0) {
			if (hasScript()) {
				String temp, script = nextScript().trim();
				// Each tag is matched by prefix, and the substring offset equals the tag's length,
				// for example 8 for "[PLAYER]".
				if(script.startsWith("[PLAYER]")) {
					temp = script.substring(8);
					String[] params = GameUtil.splitByDelimiter(temp, ",");
					// Format is direction,column,row; the tile column and row become pixels, and
					// an unknown direction leaves the facing unchanged.
					player.setPosition(rootMap.columnToX(Integer.parseInt(params[1])), rootMap.rowToY(Integer.parseInt(params[2])));
					if(params[0].equals("LEFT")) {
						player.setDirection(DIR_LEFT);
					}
					else if(params[0].equals("RIGHT")) {
						player.setDirection(DIR_RIGHT);
					}
					else if(params[0].equals("DOWN")) {
						player.setDirection(DIR_DOWN);
					}
					else if(params[0].equals("UP")) {
						player.setDirection(DIR_UP);
					}
					
					// Commands that finish at once recurse to the next line, so a run of N of them
					// is handled in one call, N levels deep.
					processScript();
				}
				else if(script.startsWith("[NPC]")) {
					temp = script.substring(5);
					String[] params = GameUtil.splitByDelimiter(temp, ",");
					// Format is REMOVE,column,row or SET,imageFileName,column,row; SET looks the
					// image up in cached by its path, such as "/npc_boss_down.png", and a name not
					// in the cache sets null.
					if("REMOVE".equals(params[0])) {
						rootMap.remove(rootMap.find(Integer.parseInt(params[1]), Integer.parseInt(params[2])));
					} else if("SET".equals(params[0])) {
						rootMap.find(Integer.parseInt(params[2]), Integer.parseInt(params[3])).image = (Image)this.cached.get(params[1]);

					}
					processScript();
				} 
				else if(script.startsWith("[SAY]")) {
					temp = script.substring(5);
					// SAY stops here; update resumes the script once the box is empty.
					box.setMessage(temp);
				}
				else if(script.startsWith("[SHOW]")) {
					// SHOW does not recurse, so the next command waits for the next update.
					hideFrame = false;
				}
				else if(script.startsWith("[HIDE]")) {
					hideFrame = true;
					processScript();
				}
				else if(script.startsWith("[WAIT]")) {
					temp = script.substring(6);
					
					// WAIT restarts the timer with the given duration and stops; processScript
					// does nothing until the timer reaches zero.
					waitTimer.duration = Integer.parseInt(temp);
					waitTimer.rewind();
					waitTimer.run();
				}
				else if(script.startsWith("[TAG]")) {
					temp = script.substring(5);
					String[] params = GameUtil.splitByDelimiter(temp, ",");
					rootMap.tag(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
					processScript();
				}
				else if(script.startsWith("[MAP]")) {
					temp = script.substring(5);
					try {
						rootMap.loadMap(Integer.parseInt(temp));
					} catch (IOException e) {
						// A map that fails to load is reported, but the script goes on.
						gc.showError(e, getClass().getName());
					}
					processScript();
				}
				else if(script.startsWith("[STORY]")) {
					
					
					// Replaces the queue with the loaded map's script; a null or empty one leaves
					// the queue and mode unchanged.
					setScript(rootMap.script);
					
				}
				else if(script.startsWith("[BOSS]")) {
					temp = script.substring(6);
					String[] params = GameUtil.splitByDelimiter(temp, ",");

					// The Actor kind is the script value plus 3, so [BOSS]0,... creates kind 3;
					// the fourth field is the boss's talk text.
					int kind = Integer.parseInt(params[0]) + 3;
					int tx = Integer.parseInt(params[1]);
					int ty = Integer.parseInt(params[2]);
					String talk = params[3] ; 
					Actor boss = new Actor(kind, rootMap.columnToX(tx), rootMap.rowToY(ty) , talk, rootMap,images );
					rootMap.add(boss);
					
					processScript();
				}
				else if (script.startsWith("[WIN]")) {
					showWinText();
				}
			}
			else {
				// An empty queue ends the section and returns to free play.
				mode = MODE_PLAY;	//finish the current section
			}
		}
	}
	
	private void openPauseMenu() {
		// The pause menu opens only in free play with no message on screen; the map is paused
		// together with the flag.
		if (mode == MODE_PLAY && box.getMessageLength() == 0 ) {
			rootMap.pause();
			paused = true;
		}
	}

	private void backToGame() {
		rootMap.resume();
		paused = false;
		// The pause menu opens again on the item entry.
		menuIndex = CMD_ITEM;
	}
	
	public final void enterEnding() {
		// Lose mode keeps this message up; keyPressed goes back to the main menu once it is read.
		box.setMessage(texts[TEXT_ENDING_BAD]);
		mode = MODE_LOSE;
	}
	
	private void drawMenu(Graphics g) {
		g.setColor(MENU_BG_COLOR);
		g.fillRect(0, 0, gc.width, gc.height);
		
		// Three stacked frames with styles 1, 2 and 3 fill rows 0-37, 37-93 and 93 to the bottom.
		GraphicsUtil.drawFrame(g, images[BORDER_IMG], 0, 0, gc.width, 37, FRAME_TOP);
		GraphicsUtil.drawFrame(g, images[BORDER_IMG], 0, 37, gc.width, 56, FRAME_MIDDLE);
		GraphicsUtil.drawFrame(g, images[BORDER_IMG], 0, 93, gc.width, gc.height-93, FRAME_BOTTOM);
		
		player.renderIcon(g, 27, 85);

        // Reset the clip to the whole screen after drawing the head.
        g.setClip(0, 0, gc.width, gc.height);
		g.setColor(0xffff00);
		
		GameView.drawOutlinedString(g, 0, texts[TEXT_ATTACK] + player.getAttack(), 51, 45, Graphics.TOP | Graphics.LEFT);
		GameView.drawOutlinedString(g, 0, texts[TEXT_DEFENSE] + player.getDefense(), 51, 67, Graphics.TOP | Graphics.LEFT);
		
		for(int i = 0; i < TOP_MENU_COUNT; i++) {
			if(i == menuIndex) {
				// The selected top entry is drawn in green and the others in white.
				g.setColor(0x00ff00);
			}
			else
                g.setColor(0xffffff);
			switch(i) {
			case CMD_ITEM:
     			GameView.drawOutlinedString(g, 0, this.texts[1], 10, 10, Graphics.TOP | Graphics.LEFT);
				break;
			case CMD_BACK:
				GameView.drawOutlinedString(g, 0, this.texts[0], gc.halfWidth, 10, Graphics.TOP | Graphics.HCENTER);
				break;
			case CMD_SAVE:
				GameView.drawOutlinedString(g, 0, this.texts[2], gc.width - 10, 10, Graphics.TOP | Graphics.RIGHT);
				break;
			}
		}
		
		// The item list is drawn only while the item entry is selected.
		switch(menuIndex) {
		case CMD_ITEM:
            g.setColor(0xffffff);
			menu.draw(g, 10, 100);
			break;
		}
	}

    
    private void drawHpBar(Graphics g, int x, int y, int hp, int maxHp, int combo
            , int level)
    {
        
       
        g.setClip(0, 0, gc.width, gc.height);
        g.drawImage(images[PANEL_IMG], x, y, ANCHOR);
        
        // draw morale
        for(int i = 0; i < combo; i++) {
            // One icon per point, 9 pixels apart starting at x + 52: combo 3 draws at x + 52, 61
            // and 70.
            g.drawImage(images[MORALE_IMG], x + 20 + 32 + 9 * i , y + 32, ANCHOR);
        }
        
        // draw hp
        final int barY = y + 22 ;
        // The clip width shows part of the bar: hp 30 of 60 on an 80-pixel image shows 40 pixels;
        // maxHp 0 gives 0 instead of dividing by zero.
        final int filledWidth = maxHp == 0 ? 0 : hp * images[HP_IMG].getWidth() / maxHp;
        
        g.setClip(x + 20 + 17, barY, filledWidth, images[HP_IMG].getHeight());
        g.drawImage(images[HP_IMG], x + 20 + 17, barY, ANCHOR);
        
        // paint level
        int width = images[LVNUMBER_IMG].getWidth() / 9;
        g.setClip(x + 20 + 17, y + 36, width, images[LVNUMBER_IMG].getHeight());
        g.drawImage(images[LVNUMBER_IMG], x + 20 + 17 - width * (level-1), y + 36, ANCHOR	);

    }

	private void saveGame() {
		RecordStore rs = null;
		ByteArrayOutputStream out = null;

		try {
			rs = RecordStore.openRecordStore("zhangfei2", true);

			out = new ByteArrayOutputStream();
			rootMap.save(new DataOutputStream(out));

			byte[] data = out.toByteArray();
			// The first save adds the store's first record (id 1), and later saves overwrite
			// record 1, which loadGame reads.
			if(rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch(Exception e) {
			gc.showError(e, getClass().getName());
		} finally {
			try {
				if(out != null) {
					out.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
			try {
				if(rs != null) {
					rs.closeRecordStore();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadGame() {
		RecordStore rs = null;
		DataInputStream in = null;

		try {
			rs = RecordStore.openRecordStore("zhangfei2", true);
			// An empty store sets up a new game exactly like the non-load path in loadImage.
			if (rs.getNumRecords() == 0)
			{
				
				menu.addItem(new Item(1));
				menu.addItem(new Item(0));
				menu.addItem(new Item(2));
				menu.addItem(new Item(3));
				menu.addItem(new Item(3));
				menu.addItem(new Item(4));
				menu.addItem(new Item(5));
				menu.addItem(new Item(6));
				
				rootMap.loadMap(0);
				setScript(rootMap.script);
			}
			else
			{
				in = GameUtil.toDataInput(rs.getRecord(1));
				// Restores the map from record 1, which saveGame wrote with rootMap.save.
				rootMap.load(in);
			}
		} catch(Exception e) {
			gc.showError(e, getClass().getName());
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
			try {
				if(rs != null) { 
					rs.closeRecordStore();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	
	private boolean hasScript() {
		return pendingScript != null && pendingScript.size() > 0;
	}

	private String nextScript() {
		
		String script = null;

		if(pendingScript != null && pendingScript.size() != 0) {
			// Takes lines off the front of the same Vector handed to setScript, so a map's script
			// Vector is emptied as it runs.
			script = (String)pendingScript.firstElement();
			pendingScript.removeElementAt(0);
		}

		return script;
	}
	
	private void showWinText() {
		box.setMessage(texts[TEXT_ENDING_GOOD]);
		mode = MODE_WIN;
	}
	
	public final void setScript(Vector newScript) {
		// A null or empty script is ignored and the mode stays unchanged.
		if(newScript == null || newScript.size() == 0) {
			return;
		}
		
		pendingScript = newScript;
		mode = MODE_DIALOG;
		
		// The player is put in the idle pose before dialog starts, and then the script's first
		// commands run at once.
		player.idle();
		processScript();
	}
	
	private Image[] images;

	/**
	 * Names of all images; the entries from IMAGE_CACHE_START on are
	 * the NPC images, which are also cached by name.
	 */
	private String[] names;
	
	/**
	 * This hash table is used for storing cached images.
	 */
	private Hashtable cached;
	
    private static final int ANCHOR = Graphics.LEFT | Graphics.TOP ;
	private static final int MENU_BG_COLOR = 0x8e704a;
	
	private static final int TOP_MENU_COUNT = 3;
	
	/**
	 * Index of the first NPC image in names; every entry from here on is stored in cached by file
	 * name.
	 */
	private static final int IMAGE_CACHE_START = 23;
	
	/** Key Bits **/
	private static final int KEY_FIRE = 1;
	private static final int KEY_UP = 2;
	private static final int KEY_DOWN = 4;
	private static final int KEY_LEFT = 8;
	private static final int KEY_RIGHT = 16;
	/**
	 * Key bit values that keyPressed, keyReleased and keyRepeated compare against gc.getGameAction
	 * results.
	 */
	private static final int KEY_SHOOT = 32768;
	private static final int KEY_MENU = 131072;
	
	/** Directions **/
	private static final int DIR_LEFT = 0;
	private static final int DIR_RIGHT = 1;
	private static final int DIR_UP = 2;
	private static final int DIR_DOWN = 3;
	
	/** Menu Index **/
	private static final int CMD_ITEM = 0;
	private static final int CMD_BACK = 1;
	private static final int CMD_SAVE = 2;
		
	/** Text Index **/
	private static final int TEXT_ATTACK = 3;
	private static final int TEXT_DEFENSE = 4;
	
	/**
	 * Index in the text file, not in texts; it selects the string that is split into the labels
	 * array.
	 */
	private static final int TEXT_LABELS = 3;
	private static final int TEXT_ENDING_GOOD = 5;
	private static final int TEXT_ENDING_BAD = 6;
	/** Text Index **/
	
	/** Image Index **/
	private static final int BORDER_IMG = 2;
	private static final int PANEL_IMG = 3;
	
	private static final int HP_IMG = 4;
	private static final int MORALE_IMG = 5;
	private static final int LVNUMBER_IMG = 6;
	
	/**
	 * Frame styles passed to GraphicsUtil.drawFrame for the three pause menu panels.
	 */
	private static final int FRAME_TOP = 1;
	private static final int FRAME_MIDDLE = 2;
	private static final int FRAME_BOTTOM = 3;
	/** Image Index **/

	// game mode
	private static final int MODE_PLAY = 0;
	private static final int MODE_DIALOG = 1;
	private static final int MODE_WIN = 2;
	private static final int MODE_LOSE = 3;
	
	private boolean paused;
	private boolean shouldLoad ;
	private GameView gc;
	private int menuIndex;
	private SpriteList rootMap;
	private Map player;
	
	private Vector pendingScript;
	// attributes for dialog
	private MessageBox box;
	private int mode;
	
	// pause menu
	private ItemList menu;
	private String[] texts;
	
	private int root_x;
	private int root_y;
	
	private boolean hideFrame;
	
	private CountdownTimer waitTimer;
	
}
