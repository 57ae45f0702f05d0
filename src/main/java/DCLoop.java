/*
 * Runs a J2ME racing game as a state machine keyed on GameState.state(). enterState() sets up each
 * state's soft keys, dialogs, theme and music; update() does the per-tick work, such as staged
 * loading in states 13, 14 and 19, result dialogs in 16, and board.update() during play; paint()
 * draws whatever that state shows. Every handler asks for a transition by setting nextAction, and
 * runNextAction() turns it into screens.follow(1) or screens.follow(2). Keys and commands reach
 * runAction() through keyPressed() and commandAction(), and keyAction() feeds a cheat sequence.
 * Progress is saved to the "loopRMS" record by paired read and write helpers that must keep the
 * same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameMIDlet and implements Game; the constructor passes this object to Offer, and setUp()
 * passes it to TrigMath and RaceRenderer.
 */
public class DCLoop extends GameMIDlet implements Game
{
	/**
	 * Offer panel shared by states 20, 21 and 23: it is shown with Continue and New Game commands,
	 * painted by paint() and given the download URL.
	 */
	private static Offer offer;

	/**
	 * -1 means no splash phase is running, 0 is the first image and 1 the second; keyPressed()
	 * treats any value other than -1 as splash time.
	 */
	private int transitionState = -1;
	/**
	 * Time, in the same units as splashFrame's time argument, at which the current splash phase
	 * ends.
	 */
	private int transitionEnd = -1;
	/**
	 * Set by any key during the splash; splashFrame() clears it when it moves to the next phase.
	 */
	private boolean transitionSkip;
	private Image firstSplashImage;
	private Image secondSplashImage;
	/**
	 * paintSplash() draws only while this is set and then clears it, so each splashFrame() call
	 * allows one redraw.
	 */
	private boolean redrawSplash;

	/**
	 * Pending transition: 0 none, 1 follow link 1, 2 follow link 2; runNextAction() reads it and
	 * clears it.
	 */
	int nextAction = 0;

	/**
	 * Commands currently on the soft keys; commandAction() matches incoming commands against them
	 * by identity.
	 */
	Command softLeft;
	Command softRight;

	private Command menuCommand; 
	private Command emptyCommand; 
	private Command backCommand; 
	private Command quitCommand; 
	private Command nextCommand; 
	private Command okCommand;
	private Command retryCommand;
	/**
	 * Shared arrays passed to showDialog(); each dialog overwrites them before use.
	 */
	private final Command[] singleCommand = new Command[1];
	private final Command[] commandPair = new Command[2];

	private Image barImage;

	private boolean musicEnabled = true;

	/**
	 * Game mode: 3 is the campaign (runAction 11 and 18), 4 is set by Continue in state 20, and 8
	 * uses the tier loop in update() state 16; playChosenStage() copies it from
	 * GameState.value(13).
	 */
	int mode;

	private RaceRenderer scene;
	TrigMath board;

	int parallaxX;
	int parallaxY;

	static int cameraX;
	static int cameraY;
	/**
	 * Advanced by 4 on each drawBackground() call and used as the x position for the parallax
	 * layers and the ground.
	 */
	static int scrollOffset;

	private boolean initialized = false;

	/**
	 * Argument arrays for Assets.formatText, reused by the summary, result and theme dialogs.
	 */
	String[] textArgsOne = new String[ 1 ];
	String[] textArgsTwo = new String[ 2 ];
	String[] textArgsThree = new String[ 3 ];

	/**
	 * Number of open stages: list entries below it are selectable and playChosenStage() rejects
	 * cursors at or above it. It defaults to 5, unlockAll() sets 15, and it is saved as one byte.
	 */
	int progress = 5;

	int savedStat;
	int sessionA;
	/**
	 * -1 when no hint is active; showHint() stores the hint number here.
	 */
	int hintIndex = -1;

	boolean hintOffer;
	boolean hintTaken;
	boolean hintShown;
	boolean stageWon = true;
	boolean dirty;

	/**
	 * stageLoaded is set once state 13 finishes loading; stageUnloaded is set once state 14 or 19
	 * finishes. Each gates its state's exit together with the 1000 time check.
	 */
	boolean stageLoaded; 
	boolean levelEnd; 
	boolean stageUnloaded = true;

	/**
	 * Set to update()'s time argument and reset to 0 in enterState(); drawProgressBars() uses it
	 * so the bar fills over about 1000 time units.
	 */
	int timeInState;

	/**
	 * Current stage index; stage / 5 gives the group used for loading, releasing, theme and music,
	 * so stage 7 is in group 1.
	 */
	static int stage;
	int bonus;
	int bonus2;
	int campaignScore;
	int stageBonus2;

	int stageHits;
	int extraC;
	int stageProgress;

	static int totalScore;
	int tmpV;

	int lastHits;
	int lastMisses;

	// The ride's figures, set by the board and drawn by the scene
	int score;
	int displayedScore;
	int phase;
	int distance;
	int bestDistance;
	boolean stopped;
	boolean showIndicator;
	boolean drawWheels;
	boolean hudVisible;
	static int blinkTimer;

	/**
	 * Four entries, indexed 0 to maxTier by showScoreDialog(); maxTier is at most 3, so every
	 * index is in range.
	 */
	static int[] scores = new int[ 1 + 3 ];
	/**
	 * Three ints saved by writeStats() and summed by showThemeDialog().
	 */
	static int[] stats = new int[ 3 ];

	/**
	 * While paused or awaitingInput is set, update() skips board.update() and the up, down and
	 * fire keys act on the text box instead.
	 */
	static boolean paused;
	static boolean awaitingInput;
	/**
	 * Once set, both showMessage() overloads return without showing anything.
	 */
	static boolean messageShown;

	/**
	 * One bit per message type, saved in the record so a shown message stays suppressed across
	 * sessions. Java masks int shift counts to five bits, so only types 1 to 31 get distinct bits.
	 */
	static int shownMask;

	/**
	 * loadTierCounts() maps GameState.value(15) of 9, 10 or 11 to 1, 2 or 3; for any other value
	 * maxTier keeps its previous value.
	 */
	private static int maxTier;
	/**
	 * Raised by one in update() state 16 (mode 8) each time another tier is loaded, until it
	 * reaches maxTier.
	 */
	static int tierCount;

	private boolean nextTierOpen;
	/**
	 * When set, the next playMusic() call is dropped and the flag is cleared.
	 */
	private boolean skipSound;

	boolean cheatsOn;
	/**
	 * Index of the next expected entry in cheatCode.
	 */
	int cheatCount;

	private boolean purchased;

	private Command continueCommand; 
	private Command newGameCommand; 

	// Action sequence that enables the cheat mode
	int[] cheatCode = new int[] { 9, 3, 1, 6, 2, 3, 1, 0 };

	/**
	 * -1 when idle; in states 13, 14 and 19 each update() tick does one step and raises it, and at
	 * 7 the state only waits for the time check.
	 */
	int loadStep = -1;
	/**
	 * Frame counters for the bar wipes: closeTimer drives wipeOut() and openTimer drives wipeIn();
	 * each counts toward 28.
	 */
	int closeTimer;
	int openTimer;

	/**
	 * Builds the static offer panel with its colours and margin, and loads the bar image that
	 * enterState() shows with the empty soft key.
	 */
	public DCLoop()
	{
		super();

		closeTimer = 0;
		openTimer = 0;

		offer = new Offer(this);
		offer.image = Assets.loadImage(0x80000016);
		offer.textColor = 0xFF0000;
		offer.groundColor = 0xFFFFFF;
		offer.textOffset = 0;
		offer.margin = 5;

		purchased = false;

		barImage = Assets.loadImage(0x80000002);
	}

	/**
	 * The initialized guard makes this run once; it creates the board and scene, opens theme 2
	 * with sprite set C, and sets statuses 10, 11, 15 and 16.
	 */
	protected final void setUp()
	{
		if (!initialized)
		{
			GameState.setStatus(10, 1);
			GameState.setStatus(11, 1);
			GameState.setStatus(15, 2);
			GameState.setStatus(16, 2);

			board = new TrigMath(this);
			scene = new RaceRenderer(this);

			StageData.openTheme = 2;
			new Parallax(RaceRenderer.spriteIndicesC);
			RaceRenderer.setTheme(2);

			initialized = true;
		}
	}

	/**
	 * Music restarts with silentTick true, so it resumes when hintTaken is set and otherwise plays
	 * from the start. Both held flags are cleared so a key released while suspended does not stay
	 * held.
	 */
	protected final void resumeGame()
	{
		if (musicEnabled) playMusic(0x80000017, -1, true);
		board.leftHeld = false;
		board.rightHeld = false;
	}

	protected final void pauseGame()
	{
		int k;

		k = GameState.state();
		music.stop();

		// Stepping loadStep back one makes the last loading step run again on the next tick.
		if (isLoadingState(k) && loadStep > -1) loadStep--;

		// Outside these states a call requests action 2 and skips board.pause().
		if (k != 33 && k != 34 &&
			k != 35 && k != 36 &&
			k != 37 && !isLoadingState(k) &&
			k != 38)
		{
			nextAction = 2;
			return;
		}

		board.pause();
	}

	protected final void loadRecord()
	{	
		DataInputStream dataInputStream;
		// The save record is positional: progress byte, two ints, the readStats block, then
		// savedStat and shownMask. Any change here must be mirrored in saveRecord() and its writers, or
		// older records load shifted values.
		if ((dataInputStream = GameState.readRecord("loopRMS")) == null)
		{
			// No stored record leaves the defaults from resetProgress() in place.
			resetProgress();
			return;
		}
		try
		{
			readState(dataInputStream);
			readStats(dataInputStream);
			savedStat = dataInputStream.readInt();
			shownMask = dataInputStream.readInt();
			GameState.saveRecord();
		}
		catch (IOException exception)
		{
			// resetProgress() restores progress, savedStat, shownMask, nextHint and the theme.
			// Fields read before the failure, such as totalScore, keep the values already read.
			resetProgress();
			return;
		}
	}

	/**
	 * Default state with no save: five open stages, theme 0 with sprite set A, and the same status
	 * and value pair that showThemeDialog() sets.
	 */
	private final void resetProgress()
	{
		progress = 5;
		savedStat = 0;
		shownMask = 0;
		StageData.nextHint = 0;
		GameState.setStatus(11, 1);
		GameState.setValue(9, 0);

		GameState.setStatus(15, 2);
		GameState.setStatus(16, 2);

		StageData.openTheme = 0;
		RaceRenderer.setTheme(0);
		Parallax.setSprites(RaceRenderer.spriteIndicesA);
	}

	private final void readState(DataInputStream dataInputStream)
		throws IOException
	{
		int theme;

		// readByte is signed, which holds the full range that progress takes here (5 to 15).
		progress = dataInputStream.readByte();
		GameState.setStatus(15, dataInputStream.readInt());
		GameState.setStatus(16, dataInputStream.readInt());
		// Example: progress 5 gives (5-1)/5 = 0, and progress 11 or 15 gives 2. The result also
		// goes to RaceRenderer.setTheme and the sprite ids.
		StageData.openTheme = theme = TrigMath.min((progress - 1) / 5, 2);
		RaceRenderer.setTheme(theme);

		applySpriteIds(theme);
	}

	/**
	 * Chooses the sprite table for the theme and hands it to Parallax.
	 */
	static final void applySpriteIds(int theme)
	{
		Parallax.setSprites(spriteIdsFor(theme));
	}

	static final int[] spriteIdsFor(int theme)
	{
		// Any value other than 1 or 2, including 0, selects RaceRenderer.spriteIndicesA.
		return (theme == 1) ? RaceRenderer.spriteIndicesB : ((theme == 2) ? RaceRenderer.spriteIndicesC : RaceRenderer.spriteIndicesA);
	}

	/**
	 * Reads fields in exactly the order writeStats() writes them: two bytes, four ints, then the
	 * stats array.
	 */
	private final void readStats(DataInputStream dataInputStream)
		throws IOException
	{
		StageData.nextHint = dataInputStream.readByte();

		byte b;
		b = dataInputStream.readByte(); 
		GameState.setStatus(11, b);

		// The byte comes from GameState.status(11) in writeStats. A saved 0 sets GameState.setValue(9, 1) on load, and any
		// other value sets GameState.setValue(9, 0).
		if  (b == 0) GameState.setValue(9, 1);
		else GameState.setValue(9, 0);

		totalScore = dataInputStream.readInt();
		lastHits = dataInputStream.readInt();
		lastMisses = dataInputStream.readInt();
		stageProgress = dataInputStream.readInt();

		int i;
		for (i = 0; i < stats.length; i++) stats[ i ] = dataInputStream.readInt();
	}

	protected final void saveRecord()
	{
		// Once cheatsOn is set nothing more is saved, so advanceCheat saves just before setting
		// it.
		if (cheatsOn) return;

		DataOutputStream dataOutputStream;
		// When no output stream is available nothing is written and the old record stays.
		if ((dataOutputStream = GameState.writeRecord("loopRMS")) == null)
			return;

		try
		{
			writeState(dataOutputStream);
			writeStats(dataOutputStream);
			dataOutputStream.writeInt(savedStat);
			dataOutputStream.writeInt(shownMask);
			GameState.saveRecord();
		}
		catch (IOException exception)
		{
			// A write failure is dropped without retrying.
			return;
		}
	}

	private final void writeState(DataOutputStream dataOutputStream)
		throws IOException
	{
		// writeByte keeps only the low eight bits of progress.
		dataOutputStream.writeByte(progress);
		dataOutputStream.writeInt(GameState.status(15));
		dataOutputStream.writeInt(GameState.status(16));
	}

	private final void writeStats(DataOutputStream dataOutputStream)
		throws IOException
	{
		dataOutputStream.writeByte(StageData.nextHint);
		dataOutputStream.writeByte(GameState.status(11));

		dataOutputStream.writeInt(totalScore);
		dataOutputStream.writeInt(lastHits);
		dataOutputStream.writeInt(lastMisses);
		dataOutputStream.writeInt(stageProgress);

		int i;
		for (i = 0; i < stats.length; i++) dataOutputStream.writeInt(stats[ i ]);
	}

	protected final void loadSplash()
	{
		firstSplashImage = Assets.loadImage(0x80000003);
		secondSplashImage = Assets.loadImage(0x80000005);
	}

	/**
	 * Releases the splash images, loads StageData and the HUD for the open theme with collections
	 * on either side, and builds the Command objects that enterState() and the dialogs put on the
	 * soft keys. Music starts only when GameState.value(3) is 0, the same test valueChanged() uses
	 * for music on.
	 */
	protected final void endSplash()
	{
		firstSplashImage = null;
		secondSplashImage = null;

		StageData.load();

		System.gc();
		scene.loadHud(StageData.openTheme);
		System.gc();

		menuCommand = new Command(Assets.getText(8), Command.BACK, 1);  
		emptyCommand = new Command("", Command.BACK, 1);
		backCommand = new Command(Assets.getText(9), Command.BACK, 1);
		quitCommand = new Command(Assets.getText(12), Command.BACK, 1); 
		nextCommand = new Command(Assets.getText(57), Command.OK, 1);
		okCommand = new Command(Assets.getText(7), Command.OK, 1);
		retryCommand = new Command(Assets.getText(11), Command.OK, 1); 

		if (GameState.value(3) == 0) playMusic(0x80000017, -1, false);
	}

	// Splash sequence: first image for 2 s, second for 5 s; a key press skips ahead
	protected final boolean splashFrame(int state, int time)
	{
		// Returns false only when the second phase ends. That call also resets transitionState to
		// -1, so later keys go to the game again.
		boolean running = true;

		if (transitionState == -1)
		{
			// Example: a first call at time 1000 sets the end to 3000; the first call after 3000
			// switches to phase 1 with its end 5000 later.
			transitionEnd = time + 2000;
			transitionState = 0;
			redrawSplash = true;
		}

		if (transitionState == 0)
		{
			if (transitionEnd < time || transitionSkip)
			{
				transitionEnd = time + 5000;
				transitionState = 1;
				transitionSkip = false;
			}

			redrawSplash = true;
		}

		if (transitionState == 1)
		{
			if (transitionEnd < time || transitionSkip)
			{
				transitionState = -1;
				running = false;
				transitionSkip = false;
			}

			redrawSplash = true;
		}

		return running;
	}

	/**
	 * Phase 0 draws on white and phase 1 on a dark fill; each image is centred, and a missing
	 * image leaves only the fill.
	 */
	protected final void paintSplash(Graphics g)
	{
		if (redrawSplash)
		{
			if (transitionState == 0)
			{
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

				if (firstSplashImage != null)
					g.drawImage(firstSplashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
			}
			else if (transitionState == 1)
			{
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				g.setColor(0x333355);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

				if (secondSplashImage != null)
					g.drawImage(secondSplashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
			}

			redrawSplash = false;
		}
	}

	/**
	 * Each call sleeps 40 ms before doing its work, which limits how often game ticks run.
	 */
	public final void update(int tick, int time)
	{
		timeInState = time;

		try
		{
			Thread.sleep(40);
		}
		catch (Exception e)
		{
		}

		switch (GameState.state())
		{
			// State 15 is driven entirely by paint(), whose wipeOut() requests the next action.
			case 6:
			case 15:
				return;

			// Dialog and list states only forward the tick to screens.
			case 11:
			case 12:
			case 18:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 33:
			case 35:
			case 36:
			case 37:
			case 38:
				screens.update(tick, time);
				return;

			case 13:
				// The branches test -1, then 1 to 5, then 0, then 6. Steps 1 to 5 call scene.a
				// with indices 0 to 4. At 7 nothing matches, and the case only waits for time to
				// pass 1000.
				if (loadStep == -1)
				{
					stageLoaded = false;
					scene.releaseAllImages(StageData.openTheme);
					loadStep++;
				}
				else if (loadStep >= 1 && loadStep < 6) 
				{
					scene.loadGroup(loadStep - 1, stage / 5);
					loadStep++;
				}
				else if (loadStep == 0)
				{
					loadStep++;

					// A value of 1 is a one-shot request to keep the current board: it is cleared
					// and the clear and start steps are skipped.
					if (GameState.value(11) == 1) 
					{
						GameState.setValue(11, 0);
					}
					else
					{
						clearLevel();

						// In campaign mode a status(11) of 0 resumes at the saved stageProgress;
						// enterState() state 13 sets that 0 for mode 3. Otherwise the campaign
						// totals start again.
						if (mode == 3)
						{
							if (GameState.status(11) == 0 ) 
							{
								stage = stageProgress;
								bonus = 0;
							}
							else
							{
								stageProgress = 0;
								totalScore = 0;
							}
						}

						// The board is started only after clearLevel() has reset the per-stage
						// fields.
						board.start();
					}
				}
				else if (loadStep == 6)
				{
					loadStep++;
					stageLoaded = true;
					Assets.endLoading();
				}

				// Leaving needs both the last step done and time above 1000.
				if (stageLoaded && time > 1000)
				{
					loadStep = -1;
					stageLoaded = false;
					nextAction = 1;
				}

				return;

			case 14:
				// Unloading: step -1 releases the stage's image group, steps 0 to 5 each call
				// scene.loadHud(), and step 6 marks the work done, so the bar moves in six ticks.
				if (loadStep == -1)
				{
					scene.releaseGroup(stage / 5);
					loadStep++;
				}
				else if (loadStep >= 0 && loadStep < 6) 
				{
					scene.loadHud(StageData.openTheme);
					loadStep++;
				}
				else if (loadStep == 6)
				{
					loadStep++;
					stageUnloaded = true;
					Assets.endLoading();
				}

				if (stageUnloaded && time > 1000)
				{
					loadStep = -1;
					stageUnloaded = false;

					openTimer = 0;
					openScreen(17);
				}

				return;

			case 16:
				// In mode 8 each tier below maxTier goes back through state 13 to load again. When
				// none is left, the wipe must reach frame 29 before the score dialog opens.
				if (mode == 8)
				{
					if (maxTier > tierCount)
					{
						tierCount++;
						dirty = false; 

						openScreen(13);
					}
					else if (openTimer < 29)
					{
						return;
					}
					else
					{
						GameState.setStatus(10, 1);
						showScoreDialog();
					}
				}
				else if (mode == 4)
				{
					if (openTimer < 29) return;
					showResultDialog();
				}
				else if (mode == 3)
				{
					if (openTimer < 29) return;
					// At the start of each group of five stages, dirty is set to the opposite of
					// stageWon.
					if (stageProgress % 5 == 0) dirty = (!stageWon);
					showCampaignDialog();
				}
				else
				{
					GameState.setStatus(10, 1);
				}

				return;

			// This case breaks instead of returning, so once openTimer reaches 29 the board also
			// updates on this tick unless play is paused.
			case 17: 
				if (openTimer < 29) return;
				nextAction = 1;
				break;

			// Runs the same steps as state 14, but ends by opening state 16 instead of 17.
			case 19:
				if (loadStep == -1)
				{
					scene.releaseGroup(stage / 5);
					loadStep++;
				}
				else if (loadStep >= 0 && loadStep < 6) 
				{
					scene.loadHud(StageData.openTheme);
					loadStep++;
				}
				else if (loadStep == 6)
				{
					loadStep++;
					stageUnloaded = true;
					Assets.endLoading();
				}

				if (stageUnloaded && time > 1000)
				{
					loadStep = -1;
					stageUnloaded = false;

					openTimer = 0;
					openScreen(16);
				}

				return;

			default:
				break;
		}

		if (paused || awaitingInput)
			return;

		// During play a true result from the board requests the next screen.
		if (board.update(tick, time))
		{
			nextAction = 1;
		}
	}

	/**
	 * Music is on when GameState.value(3) is 0; only a change between on and off starts or stops
	 * playback.
	 */
	protected final void valueChanged()
	{
		boolean wasMusicEnabled;

		wasMusicEnabled = musicEnabled;

		if (GameState.value(3) == 0) musicEnabled = true;
		else musicEnabled = false;

		music.setEnabled(musicEnabled);

		if (!wasMusicEnabled && musicEnabled) playMusic(0x80000017, -1, false);
		else if (wasMusicEnabled && !musicEnabled) music.stop();
	}

	public final void enterState()
	{
		int k;

		// A TextLayout box saved earlier is restored when value 10 or 11 is 1, before the state
		// sets up its own screen.
		if ((GameState.value(10) == 1 || GameState.value(11) == 1)
			&& TextLayout.hasSaved)
		{
			TextLayout.setBox(TextLayout.savedX, TextLayout.savedY, TextLayout.savedWidth, TextLayout.savedHeight, TextLayout.savedFirstLine, TextLayout.savedAlign, TextLayout.savedGround);
			TextLayout.setColors(TextLayout.savedColors);
		}

		// Every state starts with no pending action, the empty left soft key shown with barImage,
		// and a zeroed timeInState.
		nextAction = 0;
		softLeft = emptyCommand;
		canvas.setSoftKey(softLeft, barImage);
		timeInState = 0;

		switch (GameState.state())
		{
			case 6:
				return;

			case 11:
			{
				resetStats();

				int setting;
				int difficulty;
				// Setting 5 gives difficulty 0, 6 gives 1 and any other value 2. For example
				// setting 6 gives stageProgress 5 and dialog title 134.
				difficulty = ((setting = GameState.value(14)) == 5) ? 0 : ((setting == 6) ? 1 : 2);
				stageProgress = difficulty * 5;

				canvas.clearSoftKey(softLeft);
				softRight = okCommand;
				softLeft = backCommand;
				commandPair[ 0 ] = softRight;
				commandPair[ 1 ] = softLeft;
				showDialog(133 + difficulty, commandPair, Assets.getText(44 + difficulty), -1);
				return;
			}

			case 13:
				canvas.clearSoftKey(softLeft);
				if (mode == 3) GameState.setStatus(11, 0);
				GameState.setStatus(10, 0);
				return;

			case 14:
				canvas.clearSoftKey(softLeft);
				saveRecord();
				return;

			// The screen is closed by the wipe, so both soft keys are removed and the parallax
			// items are dropped.
			case 15:
				canvas.clearSoftKey(softLeft);
				canvas.clearSoftKey(softRight);
				Parallax.clear();
				return;

			case 16:
			case 17:
			{
				canvas.clearSoftKey(softLeft);
				Parallax.clear();

				int theme;
				// Menu states restore the open theme's sprites and renderer theme after play may
				// have changed them.
				applySpriteIds(theme = StageData.openTheme);
				RaceRenderer.setTheme(theme);

				if (musicEnabled)
					playMusic(0x80000017, -1, true);
				return;
			}

			case 18:
				canvas.clearSoftKey(softLeft);
				softRight = okCommand;
				softLeft = backCommand;
				commandPair[ 0 ] = softRight;
				commandPair[ 1 ] = softLeft;

				// Summary shows the stage name text at 88 + stageProgress, then lastHits and
				// totalScore.
				textArgsThree[ 0 ] = Assets.getText(88 + stageProgress);
				textArgsThree[ 1 ] = String.valueOf(lastHits);
				textArgsThree[ 2 ] = String.valueOf(totalScore);

				showDialog(43, commandPair, Assets.formatText(66, textArgsThree), -1);
				return;

			case 19:
				canvas.clearSoftKey(softLeft);
				// After the fifth stage of a group is won, GameState.status(11) is set before the save so
				// the record holds it.
				if (stage % 5 == 4 && stageWon && mode == 3) GameState.setStatus(11, 1);
				saveRecord();
				return;

			case 20:
				music.stop();

				// New Command objects are made on each entry; commandAction() compares against
				// these fields, so only the latest pair is recognised.
				continueCommand = new Command(Assets.getText(159), Command.OK, 0); 
				newGameCommand = new Command(Assets.getText(160), Command.BACK, 0); 

				offer.setFirstCommand(continueCommand);
				offer.setSecondCommand(newGameCommand);

				offer.setText(Assets.getText(156));
				offer.show();

				return;

			case 21:
				// A lost stage goes to screen 5 instead of showing the offer.
				if (!stageWon)
				{
					screens.enter(5);
					screens.show();
					return;
				}

				music.stop();

				continueCommand = new Command(Assets.getText(158), Command.OK, 0); 
				newGameCommand = new Command(Assets.getText(160), Command.BACK, 0);

				offer.setFirstCommand(continueCommand);
				offer.setSecondCommand(newGameCommand);

				offer.setText(Assets.getText(157));
				offer.show();

				return;

			case 22:
				nextAction = 2;
				return;

			case 23:
			{
				// An unpurchased game goes to screen 5; a purchased one requests action 2. In both
				// cases the offer is then given the URL and openUrl(false) is called.
				if (!purchased)
				{
					screens.enter(5);
					screens.show();
				}
				else
				{
					nextAction = 2;
				}

				String url;
				try
				{
					// getAppProperty is guarded, so any failure passes null to the offer.
					url = getAppProperty("Download-URL");
				}
				catch (Exception exception)
				{
					url = null;
				}

				offer.url = url;
				offer.openUrl(false);

				return;
			}

			case 24:
				canvas.clearSoftKey(softLeft);

				softRight = okCommand;
				softLeft = backCommand;
				commandPair[ 0 ] = softRight;
				commandPair[ 1 ] = softLeft;

				TextLayout.setList(15, null, Assets.getText(41), 1, 0, 0, -1, -1, null);

				// Entries below progress get type 0 and the rest type 2. With the default progress
				// of 5, only entries 0 to 4 get type 0. After the loop k is 15, which is passed to
				// screens.
				for (k = 0; k < 15; k++)
				{
					int type = (k < progress) ? 0 : 2;
					TextLayout.setEntry(k, null, Assets.getText(88 + k), type);
				}

				screens.setScreen(0, k, commandPair);

				return;

			case 34:
			{
				int theme;
				// The stage group picks the music track and theme; for a group outside 0 to 2,
				// sound stays 0.
				theme = stage / 5;

				int sound = 0;
				if (theme == 0) sound = 0x80000018;
				else if (theme == 1) sound = 0x80000019;
				else if (theme == 2) sound = 0x8000001A;

				applySpriteIds(theme);
				RaceRenderer.setTheme(theme);

				if (musicEnabled)
				{
					playMusic(sound, -1, false);
				}

				return;
			}

			case 35:
			case 36:
			case 37:
			case 38:
				return;

			default:
				break;
		}
	}

	/**
	 * Zeroes all tier scores and restarts tierCount before a mode 8 run.
	 */
	private final void loadTierCounts()
	{
		int i;
		for (i = 0; i < scores.length; i++) scores[ i ] = 0;

		i = GameState.value(15);
		tierCount = 0;

		if (i == 9) maxTier = 1;
		else if (i == 10) maxTier = 2;
		else if (i == 11) maxTier = 3;
	}

	private final void clearTierCount()
	{
		tierCount = 0;
	}

	public final void runNextAction()
	{
		// nextAction is consumed once per call. It is reset before the state changes, so an action
		// that entering the next state asks for (22, 23) waits for the next call.
		int action = nextAction;
		nextAction = 0;
		switch (action)
		{
			case 1:
				canvas.clearSoftKey(softLeft);
				screens.follow(1);
				break;
			case 2:
				canvas.clearSoftKey(softLeft);
				screens.follow(2);
				break;
			case 0:
			default:
				break;
		}
	}

	/**
	 * Text states draw the moving background under the text box. Loading states draw black, with
	 * bars only once loading has begun. States 15 to 17 add the wipes.
	 */
	public final void paint(Graphics g, boolean active)
	{
		switch (GameState.state())
		{
			case 11:
			case 12:
			case 18:
			case 24:
			case 35:
			case 36:
			case 37:
			case 38:
			case 46:
				drawBackground(g);
				TextLayout.scroll(0);
				TextLayout.draw(g);
				break;

			case 13:
			case 14:
			case 19:
				g.setColor(0);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				if (loadStep != -1) drawProgressBars(g);
				break;

			case 15:
				wipeOut(g, true);
				break;

			case 16:
				drawBackground(g);
				TextLayout.scroll(0);
				TextLayout.draw(g);
				wipeIn(g, false);
				break;

			case 17:
				drawBackground(g);
				TextLayout.scroll(0);
				TextLayout.draw(g);
				wipeIn(g, true);
				break;

			case 21:
				// Falls into state 20 to paint the offer only when the stage was won.
				if (!stageWon) break;
			case 20:
				offer.paint(g);
				break;

			case 34:
				scene.renderFrame(g, active);
				break;

			default:
				break;
		}

		// The font is reset after every frame whatever the state drew.
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
	}

	final void wipeOut(Graphics g, boolean advance)
	{
		g.setColor(0);
		int rowHeight;
		rowHeight = GameMIDlet.screenHeight / 10;

		int barHeight;
		// Example: screenHeight 320 gives 32 px rows, and at closeTimer 14 each bar is 16 px tall. Eleven
		// bars centred on row boundaries cover the screen once the height reaches 32, at frame 28.
		barHeight = closeTimer * rowHeight / 28;

		int k;
		for (k = 0; k < 11; k++)
			g.fillRect(0, k * rowHeight - barHeight / 2, GameMIDlet.screenWidth, barHeight);

		// Counts once per painted frame; with advance false it keeps counting past 28.
		closeTimer++;

		if (advance)
		{
			if (closeTimer >= 28)
			{
				closeTimer = 0;
				TextLayout.close();
				// At frame 28 the wipe itself closes the text box and requests the next screen.
				nextAction = 1;
			}
		}
	}

	final void wipeIn(Graphics g, boolean advance)
	{
		g.setColor(0);
		int rowHeight;
		rowHeight = GameMIDlet.screenHeight / 10;

		int barHeight;
		// This mirrors wipeOut: bars start a full row tall and reach zero height at openTimer 28.
		barHeight = rowHeight - openTimer * rowHeight / 28;

		int k;
		for (k = 0; k < 11; k++)
			g.fillRect(0, k * rowHeight - barHeight / 2, GameMIDlet.screenWidth, barHeight);

		openTimer++;

		if (advance)
		{
			// In state 17 this reset and request end the wipe. In state 16 paint() passes false,
			// so openTimer keeps rising and update() moves on once it passes 28.
			if (openTimer >= 28)
			{
				openTimer = 0;
				TextLayout.close();
				nextAction = 1;
			}
		}
	}

	/**
	 * Carries out the confirm action for the given state; fromMenu is true for the right soft key
	 * and false for fire or key 5.
	 */
	private final void runAction(int action, boolean fromMenu)
	{
		switch (action)
		{
			// Cases that break rather than return end at the startStage() call after the switch.
			case 11:
				mode = 3;
				break;

			case 12:
				break;

			case 18:
				mode = 3;
				// fall through
			case 38:
				// The shared tail for states 18 and 38 starts the stage and sets
				// GameState.value(9) to 1.
				startStage();
				GameState.setValue(9, 1);
				return;

			case 24:
				playChosenStage();
				return;

			case 35:
				clearLevel();
				startStage();
				return;

			case 36:
				screens.enter(5);
				screens.show();
				return;

			case 37:
				// stageProgress at most 10 keeps the next value advanceTier() makes at 11 or
				// below.
				if (stageWon && nextTierOpen && stageProgress <= 10)
				{
					advanceTier();
					return;
				}

				screens.enter(5);
				screens.show();
				return;

			default:
				// Unhandled states move on only when the call came from the soft key.
				if (fromMenu) nextAction = 1;
				return;
		}

		startStage();
	}

	public final void keyPressed(int keyCode, int gameAction)
	{
		int state;
		state = GameState.state();

		// Keys are ignored during loading and wipe states.
		if (isLoadingState(state)) return;

		if (transitionState == -1)
		{
			// A fire press runs the state's confirm action here and is also handled again below as
			// action 4.
			if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
			{
				runAction(state, false);
			}

			else
			{
				TextLayout.scroll(0);
				screens.keyPressed(keyCode, gameAction);
			}

			// The cheat sequence uses keyAction ids: 9 is key 7, 3 down, 1 right, 6 key 3, 2 up
			// and 0 left.
			switch (keyAction(keyCode, gameAction))
			{
				case 0:
					board.leftHeld = true;
					advanceCheat(0);
					break;

				case 1:
					board.rightHeld = true;
					advanceCheat(1);
					break;

				case 2:
					if (paused || awaitingInput)
					{
						TextLayout.scroll(-1);
					}
					else
					{
						advanceCheat(2);
					}
					break;

				case 3:
					if (paused || awaitingInput)
					{
						if (!TextLayout.atEnd()) TextLayout.scroll(1);
					}
					else
					{
						advanceCheat(3);
					}
					break;

				// While a text box is up, fire closes it and returns to state 34; otherwise it is
				// passed to the board.
				case 4:
					if (paused || awaitingInput)
					{
						awaitingInput = false;
						paused = false;
						TextLayout.close();
						GameState.setState(34);
					}
					else
					{
						board.firePressed = true;
					}
					break;

				case 6:
					advanceCheat(6);
					break;

				case 9:
					if (cheatsOn) unlockAll();
					else advanceCheat(9);
					break;

				case 10:
					// Key 0 with cheats on adds 2000 to the bonus and marks the stage as won.
					if (cheatsOn)
					{
						bonus += 2000;
						dirty = true;
						stageWon = true;
					}
					break;

				default:
					break;

			}
		}

		else
		{
			// While a splash image is up, any key only asks splashFrame to move on.
			transitionSkip = true;
		}
	}

	private void advanceCheat(int held)
	{
		// A wrong key resets the count to 0 without testing that key as a fresh start. For example
		// 9 then 9 leaves cheatCount at 0.
		if (held == cheatCode[ cheatCount ]) cheatCount++;
		else cheatCount = 0;

		if (cheatCount == cheatCode.length)
		{
			// The save must come first, because saveRecord() returns at once after cheatsOn is set.
			cheatCount = 0;
			saveRecord();
			cheatsOn = true;
		}
	}

	/**
	 * Only left and right keep held state on the board, so only they need a release.
	 */
	public final void keyReleased(int keyCode, int gameAction)
	{
		switch (keyAction(keyCode, gameAction))
		{
			case 0:
				board.leftHeld = false;
				break;

			case 1:
				board.rightHeld = false;
				break;

			default:
				break;

		}
	}

	private final boolean isLoadingState(int state)
	{
		// Keys and commands are ignored in these states, and pauseGame() rewinds loadStep in them.
		if (state == 16 || state == 19 ||
			state == 15 || state == 14 ||
			state == 17)
		return true;
		return false;
	}

	public final void commandAction(Command command)
	{
		int state;

		state = GameState.state();

		if (isLoadingState(state)) return;
		// The offer's URL state takes no commands.
		if (state == 23) return;

		if (state == 20 || state == 21 || state == 22)
		{
			if (command == continueCommand)
			{
				offer.hide();

				// Continue from state 20 starts mode 4 at stage 1 with no tiers; from 21 or 22 it
				// marks the game as purchased.
				if (state == 20)
				{
					stage = 1;
					clearTierCount();
					mode = 4;
				}

				if (state != 20) purchased = true;

				nextAction = 1;
			}

			if (command == newGameCommand)
			{
				offer.hide();
				nextAction = 2;
			}
		}

		// Left soft key: state 18 opens screen 7, play pauses the board, the result and campaign
		// dialogs open screen 5, and any other state requests action 2.
		if (command == softLeft)
		{
			switch (state)
			{
				case 18:
					screens.enter(7);
					screens.show();
					break;

				case 34:
					board.pause();
					break;

				case 35:
				case 38: 
					screens.enter(5);
					screens.show();
					break;

				default:
					nextAction = 2;
					break;
			}
		}

		// The right soft key acts like fire, except that unhandled states still move on.
		if (command == softRight)
		{
			runAction(state, true);
		}
	}

	// Maps a key code or game action to an action id: 0 left, 1 right, 2 up, 3 down, 4 fire
	private final int keyAction(int keyCode, int gameAction)
	{
		// Key codes are checked before game actions, so keys 2, 4, 5, 6 and 8 map the same on
		// every device. Unmapped input returns -1.
		switch (keyCode)
		{
			case Canvas.KEY_NUM0:
				return 10;

			case Canvas.KEY_NUM5:
				return 4;

			case Canvas.KEY_NUM2:
				return 2;

			case Canvas.KEY_NUM4:
				return 0;

			case Canvas.KEY_NUM6:
				return 1;

			case Canvas.KEY_NUM8:
				return 3;

			case Canvas.KEY_NUM3:
				return 6;

			case Canvas.KEY_NUM7:
				return 9;

		}

		switch (gameAction)
		{
			case Canvas.DOWN:
				return 3;

			case Canvas.UP:
				return 2;

			case Canvas.LEFT:
				return 0;

			case Canvas.RIGHT:
				return 1;

			case Canvas.FIRE:
				return 4;

		}

		return -1;
	}

	protected final void pointerPressed(int k, int l)
	{
		TextLayout.scroll(0);
	}

	/**
	 * Layers are drawn back to front: the scene buffer, parallax layer 2, the ground, then layers
	 * 1 and 0.
	 */
	protected final void drawBackground(Graphics g)
	{
		int k;
		switch (k = GameState.state())
		{
			case 13:
			case 14:
			case 19:
			case 34:
				return;

			case 16:
			case 17:
				// This case falls through to the default drawing once openTimer reaches 2.
				if (openTimer < 2) 
				{
					return;
				}

			default:
				scene.drawBuffer(g);
				scrollOffset += 4;

				int xStart;
				xStart = scrollOffset;

				// New parallax items appear at the current scroll position only when
				// TrigMath.random(100) is below 5.
				if (TrigMath.random(100) < 5)
				{
					Parallax.add(xStart);
				}

				Parallax.update(-1, 0);
				Parallax.drawLayer(g, xStart, 0, 2);

				scene.drawGround(g, scrollOffset);

				Parallax.drawLayer(g, xStart, 0, 1);
				Parallax.drawLayer(g, xStart, 0, 0);
		}
	}

	final void playChosenStage()
	{
		// An GameState.cursor value at or above progress is not yet open and is ignored.
		if (GameState.cursor >= progress) return;

		stage = GameState.cursor;
		// Mode 8 loads tier targets from settings; any other mode starts with no tiers.
		mode = GameState.value(13);

		if (mode == 8)
		{
			loadTierCounts();
		}

		else
		{
			clearTierCount();
		}

		nextAction = 1;
	}

	final void setStageWon(boolean won)
	{
		dirty = true;
		stageWon = won;
	}

	/**
	 * Opens all 15 entries and theme 2. It runs only with cheats on, and in that case saveRecord()
	 * writes nothing.
	 */
	private final void unlockAll()
	{
		progress = 15;
		GameState.setStatus(14, 0);
		GameState.setStatus(15, 0);
		GameState.setStatus(16, 0);
		StageData.openTheme = 2;
	}

	/**
	 * Resets per-stage results, timers, board and checkpoint before a stage is started or
	 * restarted.
	 */
	final void clearLevel()
	{
		dirty = false;
		stageWon = false;

		bonus = 0;
		bonus2 = 0;

		stageLoaded = false;
		stageUnloaded = false;

		TrigMath.state = 0;

		sessionA = 0;
		hintIndex = -1;

		openTimer = 0;
		closeTimer = 0;

		board.clear();
		RaceRenderer.checkpointKind = -1;
		RaceRenderer.checkpointX = -1;
		scene.smoothedSpeed = 0;
	}

	final void resetStats()
	{
		stageProgress = 0;
		totalScore = 0;
		// A new campaign starts lastHits and lastMisses at 2.
		lastHits = 2;
		lastMisses = 2;
	}

	/**
	 * Begins a stage by opening the wipe-out state with a fresh closeTimer.
	 */
	final void startStage()
	{
		closeTimer = 0;
		openScreen(15);
	}

	private final void openScreen(int id)
	{
		// enterState() runs last and applies the entry setup for whatever state GameState.state() then reports.
		restartClock();
		screens.setLink(1, id);
		screens.follow(1);
		screens.show();
		enterState();
	}

	final void showScoreDialog()
	{
		canvas.clearSoftKey(softLeft);
		canvas.clearSoftKey(softRight);

		softRight = okCommand;
		singleCommand[ 0 ] = softRight;

		StringBuffer stringBuffer;
		stringBuffer = new StringBuffer();

		// Lists maxTier + 1 lines, so maxTier 2 shows texts 80 to 82 with scores 0 to 2, each
		// followed by text 84.
		for (int i = 0; i <= maxTier; i++)
		{
			stringBuffer.append(Assets.getText(80 + i));
			stringBuffer.append(" : ");
			stringBuffer.append(scores[ i ]);
			stringBuffer.append(Assets.getText(84));
		}

		showDialog(67, singleCommand, stringBuffer.toString(), 36);
	}

	final void showResultDialog()
	{
		canvas.clearSoftKey(softLeft);
		canvas.clearSoftKey(softRight);

		softRight = retryCommand;
		softLeft = quitCommand;
		commandPair[ 0 ] = softRight;
		commandPair[ 1 ] = softLeft;

		// A win shows the bonus in text 64; a loss shows text 65. The title is the stage name and
		// the dialog moves to state 35.
		String alertText = null;
		if (stageWon)
		{
			textArgsOne[ 0 ] = String.valueOf(bonus);
			alertText = Assets.formatText(64, textArgsOne);
		}

		else
		{
			alertText = Assets.getText(65);
		}

		showDialog(88 + stage, commandPair, alertText, 35);
	}

	final void showThemeDialog()
	{
		// Marks the group finished in the same way resetProgress() does, before the save in state
		// 19 stores it.
		GameState.setStatus(11, 1);
		GameState.setValue(9, 0);

		canvas.clearSoftKey(softLeft);
		canvas.clearSoftKey(softRight);
		softRight = okCommand;
		singleCommand[ 0 ] = softRight;

		int k;
		k = stage / 5;

		int sum = 0;
		for (int j = 0; j < stats.length; j++) sum += stats[j];

		textArgsOne[ 0 ] = String.valueOf(sum);

		// Example: stage 9 is group 1, giving text 48, or 51 when the next tier is not open. The
		// dialog sets state 37.
		k = 47 + k;
		if (!nextTierOpen) k += 3;

		showDialog(43, singleCommand, Assets.formatText(k, textArgsOne), 37);
	}

	final void showMessage(int id, int type)
	{
		// The id overload checks the mask before fetching text, and the String overload checks
		// again and records the bit. Type 0 is never suppressed by the mask.
		if (paused || messageShown) return;

		if (type != 0)
		{
			if (((shownMask >> type) & 1) == 1)
			{
				return;
			}
		}

		showMessage(Assets.getText(id), type);
	}

	final void showMessage(String text, int flag)
	{
		int width, height;

		if (paused || messageShown) return;

		if ( flag != 0 )
		{
			if (((shownMask >> flag) & 1) == 1)
			{
				return;
			}

			shownMask |= 1 << flag;
		}

		messageShown = true;

		// A 14 pixel margin on each side; for example a 240 by 320 screen gives a 212 by 292 box.
		width = GameMIDlet.screenWidth - 28;
		height = GameMIDlet.screenHeight - 28;

		screens.setScreen(2, 0, null);
		TextLayout.setBox(14, 14, width, height, 0, 1, null);
		TextLayout.setText(text);
		screens.show();
	}

	final void showHint(int k)
	{
		// awaitingInput stops the board in update() until fire closes the box.
		awaitingInput = true;
		hintIndex = k;
		showHintBox("");
	}

	final void showHintBox(String text)
	{
		int width, top;

		int panelHeight;
		// Only the low 16 bits of the frame size entry are used as the panel height.
		panelHeight = RaceRenderer.frameSizes[ 52 ] & 0xFFFF;

		// This centres a box of height 90 + panelHeight. With screenHeight 320 and panelHeight 20, the
		// top is 160 - 55 = 105 and the box spans 105 to 215.
		top = (GameMIDlet.screenHeight >> 1) - ((panelHeight >> 1) + 45);

		width = GameMIDlet.screenWidth;

		screens.setScreen(2, 0, null);
		TextLayout.setBox(0, top, width, 90 + panelHeight, 0, 1, null);
		TextLayout.setText(text);
		screens.show();
	}

	final void drawProgressBars(Graphics g)
	{
		int top, max, fill;
		top = GameMIDlet.screenHeight >> 1;

		max = GameMIDlet.screenWidth - GameMIDlet.screenWidth / 15;
		// Example: screenWidth 240 gives max 240 - 16 = 224, and at loadStep 3 the second argument is
		// 112.
		fill = TrigMath.min(timeInState * max / 1000, max * loadStep / 6);

		Font font;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		int height;
		height = font.getHeight();

		int barHeight;
		barHeight = height * 2 / 3;

		int x;
		x = GameMIDlet.screenWidth / 30;

		int count;
		count = RaceRenderer.barGroundColors.length;

		int item;
		// The bar height is split evenly between the colour strips with rounding down, so height
		// is recomputed as the exact total for the corner pixels.
		item = barHeight / count;

		height = item * count;

		int j;
		for (j = 0; j < count; j++)
		{
			g.setColor(RaceRenderer.barGroundColors[ j ]);
			g.fillRect(x, top + j * item, max, item);
		}

		for (j = 0; j < count; j++)
		{
			g.setColor(RaceRenderer.barFillColors[ j ]);
			g.fillRect(x, top + j * item, fill - 1, item);
		}

		g.setColor(0x88FF33);
		g.fillRect(x + 2, top + 2, fill - 3, 1);

		g.setColor(0x000000);
		// Black single pixels cut the four corners of the bar.
		g.fillRect(x, top, 1, 1);
		g.fillRect(x + max - 1, top, 1, 1);
		g.fillRect(x + max - 1, top + height - 1, 1, 1);
		g.fillRect(x, top + height - 1, 1, 1);

		g.setColor(RaceRenderer.barFillColors[ 0 ]);

		g.setFont(font);

		String[] strings;
		// Text 77 is wrapped to the screen width less 10 and drawn line by line from one third of
		// the screen height.
		strings = TextLayout.wrap(Assets.getText(77), GameMIDlet.screenWidth - 10, font);
		int steps;
		steps = font.getHeight();

		int o;
		for (o = 0; o < strings.length; o++)
		{
			g.drawString(strings[ o ], GameMIDlet.screenWidth / 2, (GameMIDlet.screenHeight / 3) + o * steps,
				Graphics.TOP | Graphics.HCENTER);
		}
	}

	private final void showCampaignDialog()
	{
		// Winning the fifth stage of a group shows the theme dialog instead of the stage summary.
		if (stage % 5 == 4 && stageWon)
		{
			showThemeDialog();
			return;
		}

		canvas.clearSoftKey(softLeft);
		softRight = nextCommand;
		softLeft = menuCommand;

		commandPair[ 0 ] = softRight;
		commandPair[ 1 ] = softLeft;

		textArgsThree[ 0 ] = Assets.getText(88 + stageProgress);
		textArgsThree[ 1 ] = String.valueOf(stageHits);
		textArgsThree[ 2 ] = String.valueOf(campaignScore);

		showDialog(43, commandPair, Assets.formatText(66, textArgsThree), 38);
	}

	private final void showDialog(int id, Command[] commands, String text, int flag)
	{
		screens.setScreen(1, 0, commands);
		TextLayout.setDialog(null, Assets.getText(id), 1, 0, 0, -1, -1, null);
		TextLayout.setText(text);
		// -1 leaves the game state unchanged; any other value becomes the new state.
		if (flag != -1) GameState.setState(flag);

		screens.show();
	}

	private final void advanceTier()
	{
		int level;
		level = stageProgress;

		// resetStats() zeroes stageProgress, so the old value is kept and raised by one. For
		// example 5 becomes 6, and the dialog shows text 44 + 6 / 5, which is 45.
		resetStats();
		stageProgress = level + 1;

		canvas.clearSoftKey(softLeft);
		softRight = okCommand;
		singleCommand[ 0 ] = softRight;
		showDialog(43, singleCommand, Assets.getText(44 + (stageProgress / 5)), 12);
	}

	final void playMusic(int i, int vol, boolean silentTick)
	{
		if (skipSound)
		{
			 skipSound = false;
			 return;
		}

		// With silentTick set, music resumes where it stopped when hintTaken is set and otherwise
		// restarts track i.
		if (silentTick)
		{
			if (hintTaken) music.resume();
			else music.play(i, vol);
		}

		else music.play(i, vol);
	}

	public final void chooseEntry(int k)
	{
		super.chooseEntry(k);
	}
}
