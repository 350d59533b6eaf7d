/*
 * Runs the game's menus on a full-screen canvas that has its own polling thread. keyPressed and
 * keyReleased only set flags. Every 100 ms run() calls updateInput, which turns those flags into
 * cursor moves, handleBack or handleMenuSelect. The screen shown is the int state plus several
 * showing* flags, and each change of screen sets state and then calls refreshState. refreshState
 * swaps activeItems and activeLabels to the matching sprite and label arrays and re-centres the
 * labels. setupScreen builds the sprites for every menu once into one LayerManager, and paint
 * draws those layers, then overlays text for whichever flags are set. Settings, best level and
 * high scores go through SaveData, strings come from TextResources, and music plays through a
 * SoundPlayer that startMusic rebuilds each time.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so that start() can run the menu loop on a separate thread. The loop ends
 * when a choice clears running and hands control to the game screen, and run() then releases the
 * menu resources.
 */
public class MainCanvas extends Canvas implements Runnable
{

    /**
     * Menu canvas: sound, language, main, play, level, options, score, help, about and exit screens.
     * Handles user input for all of them.
     */

    private LayerManager layers;
    /**
     * Shared application object, used for screen size, launch level, the game screen, platform
     * requests and exiting.
     */
    private CrazyPong game;
    private SoundPlayer soundPlayer;
    /**
     * Loaded once in the constructor and reused; loadLanguage reloads it in place whenever the
     * language changes.
     */
    private TextResources languageFile;

    /**
     * Score shown and saved by the name-entry screen; showScoreEntry overwrites it before that
     * screen opens.
     */
    private int score=500;
    /**
     * Exists only while a name is being typed; it is created by showScoreEntry and disposed when
     * the score is saved or the results screen is left.
     */
    private TextEntry textInputBox;

    private BitmapFont yellowFont;
    private BitmapFont greyFont;
    private Thread thread;

    // Navigation buttons
    private Sprite backButton;
    /**
     * The OK button sits bottom-left and the back button bottom-right. Screens that offer no
     * selection, such as about, help and scores, hide the OK button.
     */
    private Sprite okButton;
    private Sprite backIcon;
    private Sprite okIcon;

    // Menu items
    private  Sprite mainItems[];
    /**
     * Two entries; handleMenuSelect treats index 0 as new game and 1 as level select, and paint
     * places the description text under index 1.
     */
    private  Sprite playItems[];
    /**
     * Buttons of the level menu, one per level name; padlocks holds the matching lock icon for
     * each index.
     */
    private  Sprite padlockItems[];
    private  Sprite pauseItems[];
    private Sprite optionItems[];
    private Sprite languageItems[];

    // Active menu
    private Sprite activeItems[];
    /**
     * Lock icons drawn beside the level buttons. Frame 1 marks a level that can be started, frame
     * 0 one that cannot.
     */
    private Sprite padlocks[];

    // Images
    private Image soundImage;
    private Image menuBackground;
    private Image scrollArrows;
    private Image padlockImage;

    // Images
    private Image backIconImage;
    private Image okIconImage;
    private Image menuButtonImage;
    private Image okButtonImage;
    private Image backButtonImage;

    // Strings
    private String mainLabels[];
    private String pauseLabels[];
    private String playLabels[];
    private String levelLabels[];
    private String optionLabels[];
    private String aboutLines[];
    private String headerLabels[];
    private String helpWords[];
    private String languageLabels[];
    private String playDescriptions[];
    private String nameLabels[];
    /**
     * Labels of whichever menu is in activeItems; index i is drawn centred over activeItems[i].
     */
    private String activeLabels[];

    // Strings
    private String helpText;
    private String soundQuestion;
    private String  exitQuestion;
    private String subtitleText;

    // Ints
    private int scoreNumbers[];
    /**
     * Precomputed label positions for the active menu, filled by refreshState and
     * scrollToSelected; their size of 20 caps how many items a menu can have.
     */
    private  int labelX[];
    private  int labelY[];
    /**
     * Highest unlocked level index from SaveData; levels 0 through levelCount can be started.
     */
    private  int levelCount;
    /**
     * Top of the help text window, set in the constructor so the window is centred vertically.
     */
    private int textY;
    private int textWidth;
    /**
     * How far the help text is scrolled, changed by up and down keys and reset to 0 when help is
     * closed.
     */
    private int scrollOffset;
    private int arrowX;
    private int arrowY;
    private int headerX;
    private int headerY;
    private int valueX;
    private int valueY;

    /**
     * Current screen: 1 main, 2 pause, 3 play, 4 level, 5 options, 6 about, 7 scores, 8 help, 9
     * sound question, 10 language, 11 exit from main, 12 exit from pause, 13 name entry.
     */
    private int state;
    /**
     * Index into activeItems of the highlighted item, the one whose sprite has frame 1.
     */
    private int selected;
    private int previousSelected;
    /**
     * Index of the first item shown in a scrolling menu; items firstVisible through firstVisible +
     * visibleCount are shown.
     */
    private int firstVisible;

    /**
     * Horizontal offset from a button's left edge to where its label is centred; set per screen
     * width in the constructor.
     */
    private  int itemCenterX;
    private  int itemOffsetY;
    /**
     * Offset from a level button to its padlock icon.
     */
    private  int iconOffsetX;
    private  int iconOffsetY;

    private  int screenHeight;
    private  int screenWidth;
    private  int textTop;
    /**
     * Set to 3. Because the visible range is inclusive at both ends, a scrolling menu shows four
     * items at once.
     */
    private int visibleCount;
    /**
     * Number of help text lines per page, passed to the wrapped-text drawer.
     */
    private int scrollStep;
    /**
     * Top of the about text, placed so the block of lines is centred vertically.
     */
    private int firstLineY;
    // Booleans
    private boolean showArrows;
    private boolean soundOn;
    /**
     * Key flags written by the key callbacks and consumed by updateInput on the menu thread.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean  leftPressed;
    private boolean  rightPressed;
    private boolean  firePressed;
    private boolean  backPressed;
    /**
     * Keeps the run() loop going; clearing it ends the loop and releases the menu resources.
     */
    private boolean  running;
    private boolean  showingAbout;
    private boolean  showingHelp;
    private boolean  showingSoundQuestion;

    private boolean  showingNameEntry;
    private boolean  showingResults;
    private boolean  showingExitQuestion;
    /**
     * True until a language has been chosen once; while true, back does nothing on the language
     * screen and choosing a language leads to the sound question.
     */
    private boolean  firstRun;
    /**
     * Records whether help was opened from the pause menu, so back returns to pause (state 2)
     * instead of options (state 5).
     */
    private boolean helpFromPause;
    private boolean showingPlayDescription;

    /**
     * Set by requestRestart; the next setupScreen consumes it and restarts the music.
     */
    private boolean restartRequested;



    public MainCanvas()
    {
        super();
        // The whole display is drawn by paint, so the menu layout assumes no system soft-key bar.
        setFullScreenMode(true);

        game = CrazyPong.getInstance();
        // Screen size is taken from the application object, not from this canvas.
        screenHeight = game.getHeight();
        screenWidth = game.getWidth();
        // Load initial state from save data
        SaveData record = new SaveData();
        languageFile = new TextResources();
        // Saved state supplies the first-run flag, the best level and the language. The language
        // must be loaded before setupScreen, because menu sizes come from the label arrays.
        record.loadState();
        firstRun = record.isFirstRun();
        levelCount = record.getBestLevel();
        // Passes the best level on to the game so it starts from the same unlock state.
        game.setLaunchState(levelCount);

        // Load language
        loadLanguage(record.getLanguage());
        // The record is only needed during construction; it is reset and dropped at once.
        record.reset();
        record = null;
        // Layout bands by width. Below 140 and between 201 and 209 use fixed values, widths up to
        // 249 scale from a 240-wide design, and wider screens use the 240 values. For width 176,
        // itemCenterX = 96*176/240 = 70.
        visibleCount = 3;

        // Adjust for screen size
        if(screenWidth < 140)
        {
            itemCenterX=55;
            itemOffsetY=8;
            iconOffsetX=76;
            iconOffsetY=2;
        }
        else if((screenWidth > 200) && (screenWidth < 210))
        {
            itemCenterX = 70;
            itemOffsetY = 10;
            iconOffsetX = 96;
            iconOffsetY = 3;
        }
        else
        if(screenWidth < 250)
        {
            itemCenterX = (96 * screenWidth) / 240;
            itemOffsetY = (15 * screenHeight) / 320;
            iconOffsetX = (130 * screenWidth) / 240;
            iconOffsetY = (6 * screenHeight) / 320;
        }
        else
        {
            itemCenterX = 96;
            itemOffsetY = 15;
            iconOffsetX =130;
            iconOffsetY= 6;
        }

        // Subtitle top: about 1/16 of the height on tall screens and 1/40 on short ones. For
        // height 320 this gives 20 and for 208 it gives 5. Screens under 140 high then get -2.
        if(screenHeight > 220)
            textTop=(20 * screenHeight)/320;
        else
            textTop=(8 * screenHeight)/320;

        if(screenHeight < 140)
            textTop=-2;

        // The label position arrays are fixed at 20 entries, enough for the longest menu.
        labelX=new int[20];
        labelY=new int[20];

        // Fonts are loaded here and again in setupScreen only if they have been released.
        greyFont = GameUtils.loadFont("/font_grey.png");

        yellowFont = GameUtils.loadFont("/font_yellow.png");

        soundOn=true;

        // One player slot holding the menu music.
        soundPlayer = new SoundPlayer();
        soundPlayer.allocate(1);
        soundPlayer.loadMidi("/00004.mid", 0);

        // Load images
        soundImage = GameUtils.loadImage("/Sound.png");
        padlockImage = GameUtils.loadImage("/padlock.png");
        scrollArrows = GameUtils.loadImage("/scroll_arrows.png");

        backIconImage = GameUtils.loadImage("/Icon_BACK.png");
        okIconImage  = GameUtils.loadImage("/Icon_OK.png");
        menuButtonImage = GameUtils.loadImage("/Button_menu.png");
        okButtonImage = GameUtils.loadImage("/Button_OK.png");
        backButtonImage = GameUtils.loadImage("/Button_BACK.png");

        arrowX = (210 * screenWidth)/ 240;
        // Scroll arrows sit above the bottom buttons, with half a button height of gap.
        arrowY = screenHeight - scrollArrows.getHeight() - menuButtonImage.getHeight() - (menuButtonImage.getHeight() / 2 );

        // Create sprites
        backButton = new Sprite(backButtonImage);
        okButton = new Sprite(okButtonImage);

        backIcon = new Sprite(backIconImage);
        okIcon = new Sprite(okIconImage);

        // Both buttons are anchored to the bottom corners; the icons below are then centred on
        // them using fractions of the icon size.
        backButton.setPosition( screenWidth - backButton.getWidth(), screenHeight - backButton.getHeight());
        okButton.setPosition(0,screenHeight - okButton.getHeight());

        int backIconX = backButton.getX()+ (backButton.getWidth() / 2 ) - (backIcon.getWidth() / 4) - (backIcon.getWidth() / 16);
        int backIconY = backButton.getY()+ (backButton.getHeight() / 2 ) - (backIcon.getHeight() / 4 ) - (backIcon.getHeight() / 8 );
        int okIconX = okButton.getX()+ (okButton.getWidth() /  3 ) - (okIcon.getWidth() / 5);
        int okIconY = okButton.getY() + (okButton.getHeight() / 2 ) - (okIcon.getHeight() / 4 ) - (okIcon.getHeight() / 8 );
        backIcon.setPosition( backIconX, backIconY);
        okIcon.setPosition( okIconX, okIconY);

        // Builds every menu sprite before the first screen is chosen. running is still false, so
        // refreshState is not called from here.
        setupScreen();

        // Show language screen first time, otherwise the sound screen
        if(firstRun)
        {
            // First run opens the language screen (10) with back hidden, so a language must be
            // picked. Later runs open the sound question (9).
            state = 10;
            backIcon.setVisible(false);
            backButton.setVisible(false);
        }
        else
        {
            showingSoundQuestion = true;
            state = 9;
        }
        // Adjust scrolling text position
        firstLineY  = (screenHeight / 2 ) - ( aboutLines.length * yellowFont.lineHeight() / 2);
        scrollStep = (screenHeight / yellowFont.lineHeight());
        scrollStep -= (scrollStep / 4);
        textY = (screenHeight / 2 ) - ((scrollStep * yellowFont.lineHeight()) / 2);
        // The help text width leaves a margin of 1/24 of the screen.
        textWidth = screenWidth - (screenWidth / 24);

    }

    /**
     * Clears to black, then draws either the sound question alone or the menu background, layers,
     * subtitle and every overlay whose flag is set. Several overlays can stack.
     */
    protected void paint(Graphics g)
    {
        int i;

        g.setColor(0);
        g.fillRect( 0, 0, screenWidth, screenHeight);

        // Draw sound screen
        if(showingSoundQuestion)
        {
            if(soundImage!=null)
            {
                // Sound image centred horizontally at one third of the height, with the question
                // text starting just below it.
                g.drawImage( soundImage, screenWidth / 2 - (soundImage.getWidth() / 2) ,(screenHeight / 3) - (soundImage.getHeight() / 2),0);
            }
            if(layers!=null)
                layers.paint(g,0,0);

            if(greyFont!=null)
                GameUtils.drawWrappedText(g,soundQuestion, 0 ,(screenHeight / 3) + (soundImage.getHeight() / 2),screenWidth,greyFont, false, 5,0,true);
        }
        else
        {
            // Draw background
            if(menuBackground!=null)
                g.drawImage( menuBackground , 0, 0,0);

            // Draw buttons etc
            if(layers!=null)
                layers.paint(g,0,0);

            // Draw subtitle
            if(yellowFont!=null)
                GameUtils.drawWrappedText(g,subtitleText,0,textTop,screenWidth,yellowFont, false, 5,0,true);

            // Draw menu items
            if(activeItems!=null)
            {
                if(greyFont!=null)
                {
                    // Only labels of visible items are drawn, so hidden items and the items
                    // outside a scroll window show no text. The highlighted item (frame 1) is
                    // drawn in yellow.
                    for( i=0 ; i < activeItems.length; i++)
                    {
                        if(activeItems[i].isVisible())
                        {
                            if( activeItems[i].getFrame()==1)
                                yellowFont.drawText(g,activeLabels[i], labelX[i],labelY[i]);
                            else
                                greyFont.drawText(g,activeLabels[i], labelX[i],labelY[i]);
                        }
                    }
                }
            }
            // Draw description of the selected item
            if(showingPlayDescription)
            {
                int tx =0;
                int ty;

                // The description of the highlighted play item goes below the second play button,
                // with an extra half button of gap on screens taller than 140.
                if(screenHeight > 140)
                    ty = playItems[1].getY()+playItems[1].getHeight()+ ( playItems[1].getHeight() / 2 );
                else
                    ty = playItems[1].getY()+playItems[1].getHeight();

                if(yellowFont!=null)
                    GameUtils.drawWrappedText(g,playDescriptions[selected],tx,ty,screenWidth,yellowFont, false, 8,0,true);
            }
            // Draw name entry
            if( (showingNameEntry) && (!showingResults))
            {
                // Draw title
                int col;
                // Name entry lays out four centred rows, each one line height apart: a title, the
                // score, a prompt and the text being typed.
                int row = textTop + yellowFont.lineHeight() + (screenHeight / 16);
                col = screenWidth / 2 - yellowFont.textWidth(headerLabels[2]) / 2;
                yellowFont.drawText( g,headerLabels[2], col , row);

                // Draw score
                row = row + yellowFont.lineHeight();
                String st = String.valueOf(score);
                col = screenWidth / 2 - yellowFont.textWidth(st) / 2;
                greyFont.drawText( g,st, col , row);

                // Draw line
                row=row+yellowFont.lineHeight();
                col = screenWidth / 2 - yellowFont.textWidth(headerLabels[3]) / 2;
                yellowFont.drawText( g,headerLabels[3], col , row);

                // Draw text entry
                if(textInputBox!=null)
                {
                    col = screenWidth / 2 - yellowFont.textWidth(textInputBox.getText()) / 2;
                    row = row+yellowFont.lineHeight();
                    // The entry box is re-centred on every paint because its text width changes as
                    // the user types.
                    textInputBox.setOrigin(col,row);
                    textInputBox.draw(g);
                }
            }

            // Draw results screen
            if(showingResults)
            {
                // The scores screen suppresses the scroll arrows.
                showArrows=false;
                if(greyFont!=null)
                {
                    yellowFont.drawText( g,headerLabels[0], headerX , headerY);
                    yellowFont.drawText( g,headerLabels[1], valueX , valueY);
                    int col,row,nameCol;
                    if(nameLabels!=null)
                    {
                        // One row per saved score. Names are centred under the first header and
                        // scores under the second. A score that would run past the right edge is
                        // pulled back so it ends at the screen edge.
                        for( i=0;i<scoreNumbers.length;i++)
                        {
                            String st= String.valueOf(scoreNumbers[i]);
                            int stX = greyFont.textWidth(st);
                            int nameX = greyFont.textWidth(nameLabels[i]);

                            col = valueX +(yellowFont.textWidth(headerLabels[1]) / 2) - (stX / 2);
                            nameCol = headerX +(yellowFont.textWidth(headerLabels[0]) / 2) - (nameX / 2);

                            row = valueY + (( i + 1) * greyFont.lineHeight());

                            if((col + stX) > screenWidth )
                                col = screenWidth-stX;

                            greyFont.drawText( g,st, col , row);
                            greyFont.drawText( g,nameLabels[i], nameCol , row);
                        }
                    }

                }

            }

            // Draw scroll icon
            if(showArrows)
                g.drawImage( scrollArrows, arrowX , arrowY,0);

            // Draw about text
            if(showingAbout)
            {
                if(yellowFont!=null)
                {
                    // Each about line starts where the previous wrapped line ended, because
                    // drawWrappedText returns the next y.
                    int y = firstLineY;
                for( i=0; i < aboutLines.length; i++)
                    y = GameUtils.drawWrappedText(g,aboutLines[i],0,y,screenWidth,yellowFont,false, 4,0,true);
                }
            }

            // Draw exit question
            if(showingExitQuestion)
            {
                if(yellowFont!=null)
                    GameUtils.drawWrappedText(g,exitQuestion, 0 ,(screenHeight / 2) - (yellowFont.lineHeight() / 2) ,screenWidth,yellowFont, false, 5,0,true);
            }
            // Draw scrolling help text
            if(showingHelp)
            {
                    // The help text is drawn from scrollOffset. A return of -1 makes paint step
                    // the offset back by one.
                    int h=GameUtils.drawWrappedText(g,helpText, 10, textY, textWidth ,yellowFont,true,scrollStep,scrollOffset,false);
                    if( h==-1)
                        scrollOffset--;

            }
        }
    }

    /**
     * Only records flags; all actions run later on the menu thread in updateInput. Soft keys skip
     * getGameAction and get action 0, which matches no case below. If getGameAction throws, the
     * action stays 1000.
     */
    protected void keyPressed( int keyCode)
    {
        int action = 1000;
        try        {
            if (( keyCode == -6 ) || ( keyCode == -7 ))//SOFTKEYS
                action = 0 ;
            else
                action = getGameAction(keyCode);
        }
        catch (Exception g) { }

        // During name entry every key goes to the text box. Select or FIRE confirms the name,
        // except the 5 key, so that 5 can be typed as a character.
        if( (showingNameEntry) &&( !showingResults))
        {
            if(textInputBox != null)
            {
                textInputBox.onKeyPressed(keyCode,action);
            }
            if((( GameUtils.isSelectKey(keyCode,action)) || (action == Canvas.FIRE)) && (keyCode != Canvas.KEY_NUM5))
            {
                firePressed = true;
            }
        }
        else
        {
            if(GameUtils.isBackKey(keyCode,action))
                backPressed = true;

            if(GameUtils.isSelectKey(keyCode,action))
                firePressed = true;

            // Direction flags stay set until keyReleased or until updateInput consumes them.
            switch( action)
            {
                case Canvas.LEFT:
                    leftPressed = true;
                    break;
                case Canvas.RIGHT:
                    rightPressed = true;
                    break;
                case Canvas.UP:
                    upPressed = true;
                    break;
                case Canvas.DOWN:
                    downPressed = true;
                    break;
                case Canvas.FIRE:
                    firePressed = true;
                    break;
            }
        }
    }


    /**
     * Clears flags on release, which matters for help scrolling, where held up or down keys scroll
     * on every loop pass. In name entry only the confirm flag is cleared.
     */
    protected void keyReleased( int keyCode)
    {
        int action= 1000;
        try        {
            if (( keyCode == -6 ) || ( keyCode == -7 ))
                action=0;
            else
                action = getGameAction(keyCode);
        }
        catch (Exception g) { }

        if( ( showingNameEntry) &&( !showingResults))
        {
            firePressed = false;
        }
        else
        {
            switch( action)
            {
                case Canvas.LEFT:
                    leftPressed = false;
                    break;
                case Canvas.RIGHT:
                    rightPressed = false;
                    break;
                case Canvas.UP:
                    upPressed = false;
                    break;
                case Canvas.DOWN:
                    downPressed = false;
                    break;
                case Canvas.FIRE:
                    firePressed = false;
                    break;


            }
        }
    }

    /**
     * Builds, on first use or after releaseResources, the layer manager, background, fonts, music
     * and every menu's sprites. All sprites are hidden until refreshState shows one set. It is
     * called from the constructor and again when the thread starts, and then shows this canvas and
     * reloads the best level.
     */
    public void setupScreen()
    {
        int i;
        // Create the layer manager and any missing menu resources
        if(layers == null)
        {
            layers = new LayerManager();
        }

        // Each resource is created only when its field is null, so calling this again after
        // releaseResources rebuilds only what was dropped.
        if( menuBackground == null )
            menuBackground = GameUtils.loadImage("/backgr_menu.png");

        // Load font
        if(greyFont==null )
        {
            greyFont = GameUtils.loadFont("/font_grey.png");
            yellowFont = GameUtils.loadFont("/font_yellow.png");
        }

        if(( soundPlayer == null ) && ( soundOn ))
        {
            soundPlayer = new SoundPlayer();
            soundPlayer.allocate(1);
            soundPlayer.loadMidi("/00004.mid", 0);

        }

        // Menu Items
        if(mainItems==null)
        {
            // Menu sprites use half of the button image per frame: frame 0 is normal and frame 1
            // is highlighted.
            mainItems = new Sprite[ mainLabels.length ];
            int menuY =0;

            if( screenHeight  < 140 )
                menuY = textTop + yellowFont.lineHeight() + (yellowFont.lineHeight() / 4);
            else
                menuY = screenHeight / 4;

            //  Draw main menu
            for( i = 0 ; i < mainItems.length; i ++ )
            {
                mainItems[i] = new Sprite( menuButtonImage , menuButtonImage.getWidth() /2 , menuButtonImage.getHeight() );

                // Items 1 and 2 are the sound-off and sound-on pair, which share one row with only
                // one of them shown. Items from index 2 on are therefore placed one row higher, at
                // i-1.
                if( i < 2)
                    mainItems[i].setPosition( screenWidth / 2 - ( mainItems[i].getWidth() / 2 ), menuY + (i * ( menuButtonImage.getHeight() + ( menuButtonImage.getHeight() / 2 ))) );
                else
                    mainItems[i].setPosition( screenWidth / 2 - ( mainItems[i-1].getWidth() / 2 ), menuY + ((i-1) * ( menuButtonImage.getHeight() + ( menuButtonImage.getHeight() / 2 ))) );

                mainItems[i].setVisible(false);
                layers.append(mainItems[i]);
            }
        }

        // Draw pause menu
        if(pauseItems==null)
        {
            // Pause and options menus start below the subtitle, with a gap of 1/12 of the height
            // on screens taller than 300 and 1/24 otherwise.
            int winY = textTop + yellowFont.lineHeight();

            if(screenHeight > 300)
                winY = winY + (screenHeight / 12);
            else
                winY = winY + (screenHeight / 24);


            pauseItems = new Sprite[ pauseLabels.length ];

            for( i = 0 ; i < pauseItems.length ; i ++ )
            {
                pauseItems[i] = new Sprite( menuButtonImage , menuButtonImage.getWidth() /2 , menuButtonImage.getHeight() );

                // The same shared-row layout as the main menu, since pause items 1 and 2 are also
                // the sound toggle pair.
                if( i < 2)
                    pauseItems[i].setPosition( screenWidth / 2 - ( pauseItems[i].getWidth() / 2 ), winY + (i * ( menuButtonImage.getHeight() + ( menuButtonImage.getHeight() / 2 ))) );
                else
                    pauseItems[i].setPosition( screenWidth / 2 - ( pauseItems[i-1].getWidth() / 2 ), winY + ((i-1) * ( menuButtonImage.getHeight() + ( menuButtonImage.getHeight() / 2 ))) );

                pauseItems[i].setVisible(false);
                layers.append(pauseItems[i]);
            }
        }


        if(optionItems==null)
        {
            int winY = textTop + yellowFont.lineHeight();

            if(screenHeight > 300)
                winY = winY + (screenHeight / 12);
            else
                winY = winY + (screenHeight / 24);


            optionItems = new Sprite[ optionLabels.length ];

            for( i = 0 ; i < optionItems.length ; i ++ )
            {
                optionItems[i] = new Sprite( menuButtonImage, menuButtonImage.getWidth() /2 , menuButtonImage.getHeight() );
                optionItems[i].setPosition( screenWidth / 2 - ( optionItems[i].getWidth() / 2 ), (winY + (i * ( menuButtonImage.getHeight() + ( menuButtonImage.getHeight() / 2 )))));
                optionItems[i].setVisible(false);
                layers.append(optionItems[i]);
            }
        }

        // Create language menu
        if(languageItems==null)
        {
            languageItems = new Sprite[ languageLabels.length ];
            for( i=0 ;i<languageItems.length ;i++)
            {
                languageItems[i] = new Sprite( menuButtonImage, menuButtonImage.getWidth() /2 , menuButtonImage.getHeight() );
                // Language buttons start at one fifth of the height; their order must match the
                // codes in loadLanguage, because the selected index is used as the language code.
                languageItems[i].setPosition( screenWidth / 2 - ( languageItems[i].getWidth() / 2 ), ( screenHeight / 5 ) + (i * ( menuButtonImage.getHeight() + ( menuButtonImage.getHeight() / 2 ))));
                languageItems[i].setVisible(false);
                layers.append(languageItems[i]);
            }
        }

        // Load play menu items
        if(playItems==null)
        {
            playItems = new Sprite[ playLabels.length ];

            int menuY =0;

            // The play menu starts just below the subtitle on short or narrow screens, and at a
            // quarter of the height otherwise.
            if( screenHeight  < 140 )
                menuY = textTop + yellowFont.lineHeight() + 2;
            else if(screenWidth < 128)
                menuY = textTop + yellowFont.lineHeight() + (yellowFont.lineHeight() / 2);
            else
                menuY = screenHeight / 4;

            for( i = 0 ; i < playItems.length ; i ++ )
            {
                playItems[i] = new Sprite( menuButtonImage  , menuButtonImage.getWidth() /2 , menuButtonImage.getHeight() );
                playItems[i].setPosition( screenWidth / 2 - ( playItems[i].getWidth() / 2 ), menuY + (i * ( menuButtonImage.getHeight() + ( menuButtonImage.getHeight() / 2 ))) );
                playItems[i].setVisible(false);
                layers.append(playItems[i]);
            }
        }

        // Load level menu
        if(padlockItems==null)
        {
            padlockItems = new Sprite[ levelLabels.length ];
            padlocks = new Sprite[ levelLabels.length ];

            for( i = 0 ; i < padlockItems.length ; i ++ )
            {
                // Padlocks are appended before the level buttons, so they are drawn over them.
                padlocks[ i ] = new Sprite( padlockImage , padlockImage.getWidth() /2 , padlockImage.getHeight() );
                padlocks[i].setFrame(1);
                padlocks[i].setVisible(false);
                layers.append(padlocks[i]);
            }

            for( i = 0 ; i < padlockItems.length ; i ++ )
            {
                padlockItems[i] = new Sprite( menuButtonImage , menuButtonImage.getWidth() /2 , menuButtonImage.getHeight() );
                padlockItems[i].setPosition( screenWidth / 2 - ( padlockItems[i].getWidth() / 2 ), (screenHeight / 4) + (i * ( menuButtonImage.getHeight() + ( menuButtonImage.getHeight() / 2 ))) );
                padlockItems[i].setVisible(false);
                layers.append(padlockItems[i]);
            }
        }

        // Add buttons to layer
        if( layers != null)
        {
            // LayerManager.append removes a layer that is already present before adding it, so
            // repeated calls do not duplicate these buttons.
            layers.append(backIcon);
            layers.append(okIcon);

            layers.append(backButton);
            layers.append(okButton);
            // Highlights the first item of every menu so that each starts with a selection.
            mainItems[0].setFrame(1);
            playItems[0].setFrame(1);

            optionItems[0].setFrame(1);

            languageItems[0].setFrame(1);
            padlockItems[0].setFrame(1);
            pauseItems[0].setFrame(1);
        }

        // refresh the current state
        if( running)
            refreshState();

        // No OK button on the results screen
        if( showingResults)
        {
            okButton.setVisible(false);
            okIcon.setVisible(false);
            loadScoreData();

        }

        // Forces a first paint and waits briefly before switching the display to this canvas.
        repaint();
        serviceRepaints();
        pause();
        if(running)
            Display.getDisplay( game ).setCurrent(this);

        if(restartRequested)
        {
            restartRequested=false;
            startMusic();


        }

        if((showingNameEntry)&&(state!=1)&&( !restartRequested))
        {
            startMusic();
        }

        // The best level is reread because a game just played may have unlocked a new level.
        SaveData record = new SaveData();
        record.loadState();
        levelCount = record.getBestLevel();
        game.setLaunchState(levelCount);

        record.reset();
        record = null;
    }

    /**
     * Menu loop: polls input and repaints about every 100 ms until a choice clears running. Help,
     * sound question and results repaint on their own events instead.
     */
    public void run()
    {
        running = true;
        setupScreen();

        while(running)
        {
            updateInput();
            if(( !showingHelp)&&(!showingSoundQuestion)&&(!showingResults))
                repaint();
            pause();
        }

        releaseResources();
    }

    /**
     * Drops every menu sprite, the layers, fonts, music player and text box so their memory can be
     * reclaimed while the game runs; setupScreen rebuilds them later.
     */
    public void releaseResources()
    {
        int i;
        for( i = 0; i < mainItems.length ; i ++ )
            mainItems[i] = null;
        mainItems = null;

        for( i = 0; i < pauseItems.length ; i ++ )
            pauseItems[i] = null;

        pauseItems = null;

        for( i = 0; i < playItems.length ; i ++ )
            playItems[i] = null;
        playItems = null;

        for( i = 0; i < optionItems.length ; i ++ )
            optionItems[i] = null;

        optionItems = null;

        for( i = 0; i < languageItems.length ; i ++ )
            languageItems[i] = null;

        languageItems = null;

        for( i = 0; i < padlockItems.length ; i ++ )
        {
            padlocks[i] = null;
            padlockItems[i] = null;
        }
        padlockItems = null;
        padlocks = null;

        layers = null;
        activeItems = null;

        if( soundPlayer != null)
        {
            soundPlayer.closeAll();
            soundPlayer = null;
        }

        if(greyFont!=null)
            greyFont.release();

        if(yellowFont!=null)
            yellowFont.release();

        if(textInputBox!=null)
            textInputBox.dispose();

        greyFont=null;
        yellowFont=null;

        textInputBox=null;
        menuBackground = null;
        thread = null;
        GameUtils.collectGarbage();

    }
    /**
     * Called from outside the menu; the flag makes the next setupScreen restart the music.
     */
    public void requestRestart()
    {
        restartRequested=true;
    }

    /**
     * Fixed 100 ms step that paces the menu loop and setupScreen.
     */
    private void pause()
    {
        try
        {
            Thread.sleep(100);
        } catch (InterruptedException ex)	{
            ex.printStackTrace();
        }
    }


    /**
     * Loads the text file for the language code and copies every label array out of it. A code
     * outside 0 to 5 loads nothing and leaves the previous text in use.
     */
    private void loadLanguage( int language)
    {
        switch( language )
        {
            case 0:
                // Spanish
                languageFile.load("/es.txt");
                break;
            case 1:
                // English
                languageFile.load("/en.txt");
                break;
            case 2:
                // French
                languageFile.load("/fr.txt");
                break;
            case 3:
                // German
                languageFile.load("/de.txt");
                break;
            case 4:
                // Italian
                languageFile.load("/it.txt");
                break;
            case 5:
                // Portuguese
                languageFile.load("/pr.txt");
                break;

        }
        mainLabels = languageFile.getLabels();
        pauseLabels = languageFile.getPauseLabels();
        playLabels =  languageFile.getPlayLabels();
        levelLabels = languageFile.getLevelNames();
        optionLabels = languageFile.getOptionLabels();
        aboutLines = languageFile.getAboutLines();
        headerLabels = languageFile.getMessages();
        helpWords = languageFile.getTips();
        playDescriptions = languageFile.getPlayDescriptions();
        subtitleText = languageFile.getFooter();
        helpText = "";

        int i;
        // Help is one string of all tips, each followed by a space. Tips "A" and "B" give "A B ".
        for( i=0;i<helpWords.length;i++)
        {
            helpText += helpWords[i] + " ";
        }

        soundQuestion = languageFile.getSoundQuestion();
        languageLabels = languageFile.getLanguageNames();
        exitQuestion = languageFile.getExitQuestion();

    }

    /**
     * Reads the saved scores and names, and places the name column centred on a quarter of the
     * screen width and the score column on three quarters. For width 240 and a header 40 wide,
     * headerX = 40 and valueX = 160.
     */
    private void loadScoreData()
{
    int i;
    scoreNumbers = null;
    nameLabels = null;
    GameUtils.collectGarbage();

    // Load scores
    SaveData record = new SaveData();
    record.loadScores();

    // Retrieve data
    scoreNumbers = record.getHighScores();
    nameLabels = record.getHighScoreNames();

    // Setup offsets
    headerX = screenWidth / 4 - yellowFont.textWidth(headerLabels[0]) / 2;
    headerY = textTop + yellowFont.lineHeight() + (screenHeight / 20);
    valueX = screenWidth / 2 + (screenWidth / 4) - (yellowFont.textWidth(headerLabels[0]) / 2);
    valueY = headerY;

}

    /**
     * Turns key flags into actions. Help scrolls while up or down is held. Other menus move the
     * highlight once per press. Back and select run on every screen except the sound question.
     */
    private void updateInput()
    {
        if(showingHelp)
        {
            //scrollingText
            if(upPressed)
            {
                scrollOffset--;
                // Scrolling up stops at offset 0; scrolling down is limited in paint.
                if(scrollOffset<0)
                    scrollOffset=0;
                repaint();
            }
            if(downPressed)
            {
                scrollOffset++;
                repaint();
            }
        }
        else if(!showingResults)
        {
            // Moves up with wrap-around. If the new item is hidden and the menu does not scroll,
            // it is one of the sound toggle pair, so the cursor skips one more. With sound on, up
            // from 3 passes hidden 2 and lands on 1.
            if((upPressed)&&(!showingSoundQuestion))
            {
                upPressed = false;
                previousSelected = selected;
                selected--;

                if(selected <0)
                    selected = activeItems.length-1;

                if(activeItems[selected].isVisible())
                {
                    activeItems[selected].setFrame(1);
                    activeItems[previousSelected].setFrame(0);
                }
                else
                {
                    if(!showArrows)
                        selected--;

                    if(selected< 0 )
                        selected = activeItems.length-1;

                    activeItems[selected].setFrame(1);
                    activeItems[previousSelected].setFrame(0);
                }
                if(showArrows)
                {
                    // In a scrolling menu the window moves up one item when the cursor leaves its
                    // top, and scrollToSelected then repositions the sprites.
                    if(selected < firstVisible)
                        firstVisible--;

                    scrollToSelected();
                }
            }

            // Moves down with the same wrap and hidden-item skip as up. With sound on in the main
            // menu, down from 1 passes hidden 2 and lands on 3.
            if((downPressed)&&(!showingSoundQuestion))
            {
                downPressed = false;
                previousSelected = selected;
                selected++;

                if(selected > activeItems.length-1 )
                    selected = 0;


                if(activeItems[selected].isVisible())
                {
                    activeItems[selected].setFrame(1);
                    activeItems[previousSelected].setFrame(0);
                }
                else
                {
                    if(!showArrows)
                        selected++;

                    if(selected > (activeItems.length-1) )
                        selected=0;

                    activeItems[selected].setFrame(1);
                    activeItems[previousSelected].setFrame(0);
                }

                if(showArrows)
                {
                    // The window moves down when the cursor passes its last item. With
                    // firstVisible 0 the window is 0 to 3, and selecting 4 makes it 1 to 4.
                    if(selected > (firstVisible + visibleCount))
                        firstVisible++;
                    scrollToSelected();
                }
            }

        }
        if(backPressed)
        {
            backPressed=false;
            handleBack();
        }
        if(firePressed)
        {
            firePressed=false;
            handleMenuSelect();
        }
    }

    /**
     * Goes back one screen per state. Back on the sound question means sound off. Back on the
     * pause menu resumes the game. On the first-run language screen back does nothing.
     */
    private void handleBack ()
    {
        if(state==1) // Main menu
        {
            state = 11;
            refreshState();
            showingExitQuestion = true;
        }
        else if((state==3)||(state==5)) // Return to main menu screen
        {
            showingPlayDescription=false;
            state = 1;
            refreshState();
        }
        else if(state==4) // Return to play menu
        {
            showingPlayDescription=true;
            state = 3;
            refreshState();
        }
        else if((state==10)&&(!firstRun)) // Return to options menu
        {
            state = 5;
            refreshState();
        }
        else if(state==2) // Return to game
        {
            // Resuming the game stops the menu music and ends the menu loop before control returns
            // to the game screen.
            if(soundPlayer!=null)
                soundPlayer.stopPlayer(0);

            running = false;
            game.getGameScreen().start();

        }
        else if(state==6) // Leave about screen, return to options menu
        {
            showingAbout=false;
            state=5;
            refreshState();
            okButton.setVisible(true);
            okIcon.setVisible(true);
        }
        else if(state==7) // Leave score screen
        {
            showingResults = false;
            // Scores reached from options go back to options. Scores reached after name entry go
            // back to the main menu.
            if(!showingNameEntry)
                state = 5;
            else
                state = 1;

            showingNameEntry=false;
            if(textInputBox!=null)
            {
                textInputBox.dispose();
                textInputBox = null;
            }
            refreshState();
            okButton.setVisible(true);
            okIcon.setVisible(true);

        }
        else if(state==11) // Leave exit question, return to main menu
        {
            showingExitQuestion = false;
            state = 1;
            refreshState();
        }
        else if(state==12) // Return to pause menu
        {
            showingExitQuestion = false;
            state = 2;
            refreshState();
        }
        else if(state==8) // Leave scrolling help text
        {
            scrollOffset=0;
            showingHelp=false;

            if(!helpFromPause)
                state = 5;
            else
                state = 2;

            helpFromPause = false;
            refreshState();
            okButton.setVisible(true);
            okIcon.setVisible(true);

        }
        else if(state==9)
        {
            // Declining sound goes to the main menu with sound off. The sound image is dropped
            // because the screen is not shown again.
            showingSoundQuestion=false;
            state = 1;
            soundOn=false;
            refreshState();
            soundImage=null;
        }
    }

    /**
     * Acts on the highlighted item of the current screen. Most branches set state and then call
     * refreshState; ones that leave the menu clear running first.
     */
    private void handleMenuSelect()
    {
        if(state==1) // Main menu screen
        {
            switch(selected)
            {
                case 0: // Play
                    state = 3;
                    showingPlayDescription=true;
                    refreshState();
                    break;
                // Choosing the sound item switches to the other item of the pair and moves the
                // highlight onto it, so the cursor stays on the same row. updateSoundIcons then
                // starts or stops the music.
                case 1: // Sound OFF
                    soundOn=false;
                    previousSelected  = selected;
                    selected=2;
                    updateSoundIcons();
                    activeItems[selected].setFrame(1);
                    activeItems[previousSelected].setFrame(0);
                    break;
                case 2: // Sound ON
                    previousSelected  = selected;
                    selected=1;
                    soundOn=true;
                    updateSoundIcons();
                    activeItems[selected].setFrame(1);
                    activeItems[previousSelected].setFrame(0);
                    break;
                case 3: // Options
                    state = 5;
                    refreshState();
                    break;
                case 4: // Exit
                    state = 11;
                    refreshState();
                    showingExitQuestion=true;
                    break;
            }
        }
        else if(state==9) // Leave sound screen with sound on
        {
            showingSoundQuestion=false;
            state = 1;
            soundOn=true;

            refreshState();
            soundImage=null;
        }
        else if(state==3) // Play menu screen
        {
            showingPlayDescription=false;
            // New game passes -1 as the launch state rather than a level index.
            if(selected==0) // New game
            {
                if(soundPlayer!=null)
                    soundPlayer.stopPlayer(0);

                running = false;
                game.setLaunchState(-1);
                game.getGameScreen().startNewGame();
            }
            else if(selected==1)// Levels
            {
                state = 4;
                refreshState();
            }
        }
        else if(state==5) // Options menu screen
        {
            switch(selected)
            {
                case 0: // Scores
                    // Scores must be loaded before refreshState, because paint reads them as soon
                    // as showingResults is set.
                    showingResults = true;
                    loadScoreData();
                    state = 7;
                    refreshState();

                    okButton.setVisible(false);
                    okIcon.setVisible(false);
                    repaint();

                    break;
                case 1: // Help
                    state = 8;
                    refreshState();
                    showingHelp=true;

                    okButton.setVisible(false);
                    okIcon.setVisible(false);
                    repaint();
                    break;
                case 2: // Language
                    state = 10;
                    refreshState();
                    break;
                case 3: // About
                    state = 6;
                    refreshState();
                    showingAbout=true;
                    okButton.setVisible(false);
                    okIcon.setVisible(false);
                    break;
                case 4: // More Games
                    // The music players are closed before the platform request. The application
                    // exits whether or not the request succeeds.
                    if(soundPlayer!=null)
                    {
                        soundPlayer.closePlayer(0);
                        soundPlayer.closeAll();
                    }
                    try
                    {
                        game.platformRequest( "http://wap.games.example/");
                    } catch (ConnectionNotFoundException e) {
                        game.exitApp();
                    }
                    game.exitApp();
                    break;
            }
        }
        else if(state==4) // Level select screen
        {
            // Only unlocked levels can be started
            if(selected <= levelCount )
            {
                if(soundPlayer!=null)
                    soundPlayer.stopPlayer(0);

                running = false;
                game.setLaunchState(selected);
                game.getGameScreen().startNewGame();
            }
        }
        else if(state==2) // Pause menu screen
        {
            switch(selected)
            {
                case 0:
                    if(soundPlayer!=null)
                        soundPlayer.stopPlayer(0);
                    running = false;
                    game.getGameScreen().start();
                    break;
                case 1: // Sound OFF
                    soundOn=false;
                    previousSelected  = selected;
                    selected=2;
                    updateSoundIcons();
                    activeItems[selected].setFrame(1);
                    activeItems[previousSelected].setFrame(0);
                    break;
                case 2: // Sound ON
                    previousSelected  = selected;
                    selected=1;
                    soundOn=true;
                    updateSoundIcons();
                    activeItems[selected].setFrame(1);
                    activeItems[previousSelected].setFrame(0);
                    break;
                case 3: // Help, or main menu on small screens
                    // On screens 140 or less high the pause menu has no help item, so indexes 3
                    // and 4 mean main menu and exit.
                    if(screenHeight > 140)
                    {
                        helpFromPause = true;
                        state = 8;
                        refreshState();
                        showingHelp = true;
                        okButton.setVisible(false);
                        okIcon.setVisible(false);
                        repaint();
                    }
                    else
                    {
                        // Leaving to the main menu first marks the game screen inactive.
                        game.getGameScreen().setActive(false);
                        state = 1;
                        refreshState();
                    }
                    break;
                case 4: // Main menu, or exit on small screens
                    if(screenHeight > 140)
                    {
                        game.getGameScreen().setActive(false);
                        state = 1;
                        refreshState();
                    }
                    else
                    {
                        state = 12;
                        refreshState();
                        showingExitQuestion = true;
                    }
                    break;
                case 5: // Exit
                    state = 12;
                    refreshState();
                    showingExitQuestion = true;
                    break;

            }
        }
        else if(state==10) // Language screen
        {
            // The highlighted index is the language code, so the menu order and the cases in
            // loadLanguage must match.
            int language = selected;
            loadLanguage(language);
            if(!firstRun)
            {
                state = 5;
                refreshState();
            }
            else
            {
                // On first run, choosing a language goes on to the sound question, brings back the
                // hidden back button and ends the first-run state.
                System.out.println("Show Sound");
                backButton.setVisible(true);
                backIcon.setVisible(true);
                state = 9;
                refreshState();
                showingSoundQuestion=true;
                firstRun=false;
                repaint();

            }

            // Save settings
            SaveData record = new SaveData();
            record.loadState();
            record.setFirstRun(firstRun);
            record.setLanguage(language);
            record.saveState();
            record = null;
            GameUtils.collectGarbage();
        }
        else if(state==13) // Get name screen
        {
            // Saves the score under the typed name, then shows the scores with the new entry.
            // showingNameEntry stays true, so back from scores goes to the main menu.
            SaveData record = new SaveData();
            record.loadScores();
            if(textInputBox!=null)
                record.addHighScore( score, textInputBox.getText());

            record.reset();
            record = null;

            showingNameEntry=true;
            showingResults = true;
            loadScoreData();
            state = 7;
            refreshState();

            okButton.setVisible(false);
            okIcon.setVisible(false);

            if(textInputBox!=null)
            {
                textInputBox.dispose();
                textInputBox = null;
            }

            repaint();
            GameUtils.collectGarbage();

        }
        else if((state == 11)||( state == 12))
        {
            // Confirming either exit question closes the music and exits the application.
            if(soundPlayer!=null)
            {
                soundPlayer.closeAll();
            }
            game.exitApp();
        }
    }

    /**
     * Entry point after a game ends with a score: sets up the name box and switches to name entry
     * (13). The box is reused if it already exists.
     */
    public void showScoreEntry(int newScore)
    {
        score = newScore;

        if( textInputBox==null)
        {
            textInputBox = new TextEntry(greyFont,4,10);
        }

        showingNameEntry=true;
        state = 13;
        refreshState();
    }

    /**
     * Sets the flags for the scores screen without refreshing. setupScreen sees showingResults
     * later and loads the scores then.
     */
    public void showResults()
    {
        showingNameEntry=true;
        showingResults = true;
        state = 7;
        GameUtils.collectGarbage();
    }

    /**
     * Places the items of a scrolling menu relative to firstVisible and shows only those in the
     * window. It pins the window to the start on item 0 and to the end on the last item. With 6
     * items the last window is 2 to 5.
     */
    private void scrollToSelected()
    {
        int i;
        if(selected==0)
            firstVisible=0;
        else if(selected==activeItems.length-1)
            firstVisible=activeItems.length-1-visibleCount;

        // Scroll to item
        int menuY =0;

        if (screenHeight < 140)
            menuY = textTop + yellowFont.lineHeight() + (yellowFont.lineHeight() / 4);
        else
            menuY = screenHeight / 4;

        int textOffset = itemOffsetY - greyFont.lineHeight() / 2;
        for( i = 0; i < activeItems.length; i++ )
        {
            // Items above the window get negative offsets and are hidden; label positions are
            // recomputed for every item either way.
            activeItems[i].setPosition( screenWidth / 2 - ( activeItems[ i ].getWidth() / 2 ), menuY + ( (i - firstVisible)* ( menuButtonImage.getHeight() + ( menuButtonImage.getHeight() / 2 ))) );

            if(( i >=firstVisible )&&( i <= (firstVisible+visibleCount) ))
                activeItems[i].setVisible(true);
            else
                activeItems[i].setVisible(false);

            labelX[i] = activeItems[i].getX() + itemCenterX - ( greyFont.textWidth( activeLabels[ i ]) / 2);
            labelY[i] = activeItems[i].getY() + textOffset;
        }
        // On the level screen the padlocks follow their buttons and the window. Frame 1 goes to
        // levels up to levelCount, matching the check that lets those levels start.
        if(state==4)
        {
            for( i = 0; i < padlockItems.length; i++ )
            {
                if((i >= firstVisible)&&( i <= (firstVisible+visibleCount) ))
                    padlocks[i].setVisible(true);
                else
                    padlocks[i].setVisible(false);

                padlocks[i].setPosition( padlockItems[ i ].getX() + iconOffsetX, padlockItems[ i ].getY()+ iconOffsetY);
            }
            for( i = 0; i < padlockItems.length; i++ )
            {
                if(i < (levelCount + 1))
                    padlocks[i].setFrame(1);
                else
                    padlocks[i].setFrame(0);

            }
        }
    }

    /**
     * Switches the shown menu to match state. It hides the previous items and padlocks, picks the
     * new label and sprite arrays, and for menu states shows every item, highlights item 0 and
     * resets selected to 0. Overlay states (6, 7, 8, 9, 11, 12, 13) leave the old items hidden, so
     * only their text appears.
     */
    private void refreshState()
    {

        int i;
        if(activeItems!=null)
        {
            for( i = 0; i < padlockItems.length; i++ )
                padlocks[i].setVisible(false);

            for( i = 0; i < activeItems.length; i++ )
                activeItems[i].setVisible(false);
        }



        if(state==1) // Show Main menu
        {
            activeLabels = mainLabels;
            activeItems = mainItems;
            showingResults = false;
            showingNameEntry=false;
            showingAbout=false;
            showingPlayDescription=false;

            showingExitQuestion = false;
            showingSoundQuestion=false;
            showArrows = false;
        }
        else if(state==2)  // Show pause menu
        {
            activeLabels = pauseLabels;
            activeItems = pauseItems;
            showArrows = false;
        }
        else if(state==3)  // Show play menu
        {
            showingPlayDescription=true;
            activeLabels = playLabels;
            activeItems = playItems;
            showArrows = false;
        }
        else if(state==5)  // Show options menu
        {
            activeLabels = optionLabels;
            activeItems = optionItems;
            showArrows = true;
        }
        else if(state==10) // Show language menu
        {
            activeLabels = languageLabels;
            activeItems = languageItems;
            showArrows = true;
        }
        else if(state==4) // Show level menu
        {
            activeLabels = levelLabels;
            activeItems = padlockItems;
            showArrows = true;
        }
        else
            showArrows = false;

        if(activeItems!=null)
        {
            if((state!=6)&&(state!=7)&&(state!=8) &&(state!=9)&&(state!=11)&&(state!=13)&&(state!=12))
            {
                // Center align labels
                int textOffset = itemOffsetY - greyFont.lineHeight() / 2;
                for( i = 0; i < activeItems.length; i++ )
                {
                    activeItems[i].setVisible(true);
                    // selected follows the only item with frame 1, which is item 0 after this
                    // loop.
                    if( i==0)
                        activeItems[i].setFrame(1);
                    else
                        activeItems[i].setFrame(0);

                    if(activeItems[i].getFrame()==1)
                        selected=i;

                    labelX[i] = activeItems[i].getX() + itemCenterX - ( greyFont.textWidth( activeLabels[ i ]) / 2);
                    labelY[i] = activeItems[i].getY()+ textOffset;
                }

                // Scrolling menus reset their window here, because selected is 0.
                if(showArrows)
                    scrollToSelected();

                updateSoundIcons();

            }
        }
    }


    /**
     * In the main and pause menus, shows whichever item of the sound pair matches soundOn and
     * starts or stops the music to match. Other states are left unchanged.
     */
    private void updateSoundIcons()
    {
        if(state==2)
        {
            if(soundOn)
            {
                pauseItems[1].setVisible(true);
                pauseItems[2].setVisible(false);
                startMusic();
            }
            else
            {
                pauseItems[1].setVisible(false);
                pauseItems[2].setVisible(true);
                if(soundPlayer!=null)
                {
                    soundPlayer.stopPlayer(0);
                }
            }

        }
        if(state==1)
        {
            if(soundOn)
            {
                mainItems[1].setVisible(true);
                mainItems[2].setVisible(false);
                startMusic();
            }
            else
            {
                mainItems[1].setVisible(false);
                mainItems[2].setVisible(true);
                if(soundPlayer!=null)
                    soundPlayer.stopPlayer(0);
            }
        }
    }

    /**
     * Starts the menu thread if it is not running; if it is, only the music is restarted.
     */
    public void start()
    {
        if( !running)
        {
            thread = new Thread(this);
            thread.start();
        }
        else
            startMusic();
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    /**
     * Returns false without playing when sound is off. Otherwise it closes any existing player,
     * builds a new one and returns the result of starting playback.
     */
    public boolean startMusic()
    {
        if(!soundOn)
            return false;

        if( soundPlayer!=null)
        {
            soundPlayer.closeAll();
            soundPlayer = null;
            GameUtils.collectGarbage();

        }

        soundPlayer = new SoundPlayer();
        soundPlayer.allocate(1);
        soundPlayer.loadMidi("/00004.mid", 0);

        return soundPlayer.startPlayer(0);
    }

    public TextResources getLanguageFile() {
        return languageFile;
    }

    /**
     * Sets the screen without refreshing; the change takes effect at the next refreshState, such
     * as in setupScreen.
     */
    public void setState(int state) {
        this.state = state;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }
}
