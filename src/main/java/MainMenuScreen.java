/*
 * Runs the game's front end on top of Env. A mode number drives a state machine that moves from a
 * splash screen to the main menu, then into instruction or about text pages, into the game scene,
 * or into quit and landscape-warning dialogs. changeMode builds the screen for each mode.
 * handleKey and processPending route key input according to the current mode, and onDetach and
 * onItemEvent react when tagged sprites expire or menu items fire. Pausing moves the running scene
 * into pausedScreen so the menu can be drawn over it. Settings and a progress value persist in the
 * "save_game" record store, while subclasses supply the first scene, a save key and an update
 * hook.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main menu of the game. Handles showing menu options and "sub-panels"
 * for in-game instructions and settings. Also handles the pausing of the
 * game.
 */
public abstract class MainMenuScreen extends Env implements ActionListener 
{
    /**
     * Image resource names for the two splash screens; onDetach unloads each one once its splash
     * sprite has expired.
     */
    private static String  splashPath1 = "splash_1.png";
    private static String  splashPath2 = "splash_2.png";
    private static boolean initialized = false;

    /**
     * Default values for setting the main menu appearance.
     */
    public static int lastSelection     = -1;
    /**
     * Handed to MenuList.setPalette each time createMenu builds the menu list.
     */
    public static int palette[]         = null;
    private static int menuHighlight    = 1;
    /**
     * Vertical position passed to MenuList.align when buildMainMenu lays out the menu.
     */
    private static int menuTop          = 208;
    public static int menuStyle         = 1;
    private static int menuAnchor       = 2;
    private static int menuAlign        = 3;
    private static boolean ready        = false;
    public static boolean useMarkers    = true;
    public static boolean mirrorFrame   = true;
    private static boolean doubleFrame  = true;
    private static boolean sizeLocked   = false;
    private static boolean instructionsEnabled = true;

    private boolean waiting = false;
    private boolean dirty   = false;
    private Anchor menuPanel;
    private Container menuWidget;
    private Anchor overlayPanel;
    private Frame optionIcons[];
    private boolean pendingSwitch;
    /**
     * Set only by performAction option 4 and read by processPending, which uses it to choose
     * between modes 10 and 11 after tearing down a game; processPending clears it after use.
     */
    private boolean resumeFlag;
    /**
     * Target of getMIDlet().platformRequest when the mode 17 dialog is confirmed; it starts empty
     * and nothing shown here assigns it.
     */
    private String platformUrl                     = "";
    /**
     * Becomes true after the first loadProperties call, whether that call ended at the end marker
     * or on an exception, so later lookups skip the reload branch.
     */
    private boolean propertiesLoaded               = false;
    /**
     * The clip array that was active when a game was paused; setPaused(false) puts it back.
     */
    private int savedRegion[];
    /**
     * Consulted once in initialize for a "click" entry, which becomes the sound index used by
     * playClickSound.
     */
    private Hashtable valueMap                     = new Hashtable();

    /**
     * Sound index for menu clicks; it stays -1 when valueMap holds no "click" entry.
     */
    private static int clickIndex                  = -1;
    /**
     * Non-null while a game scene is suspended under the menu. Many branches test it to decide
     * whether to offer "new game", whether to kill the current screen, and whether "continue"
     * resumes or restarts.
     */
    private Container pausedScreen;
    private static int zeroColor[]                 = { 0, 0, 0 };
    /**
     * Root background saved when a text page mode starts, so exitToMenu can restore the menu's
     * colours.
     */
    private static int originalPalette[];
    private Font smallFont                         = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    private Font boldFont                          = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
    /**
     * Zero-based index of the text page being shown; handleKey moves it with LEFT and RIGHT.
     */
    private int selectedIndex;
    /**
     * Number of text pages, used for the "(n/total)" header and for the last-page test in
     * handleKey.
     */
    private int pageCount;
    private Vector textPages;
    private Container menuGroup;
    private Sprite upArrow, downArrow, leftArrow, rightArrow;
    /**
     * Height of the most recently decoded page, including the 12 px gap after its last line;
     * scrolling limits and arrow visibility are computed from it.
     */
    private int textHeight;
    private static int backColor[];
    private static int textColor[];
    private static int scrollLimit                 = 0x84;
    private static int fontSize                    = Env.scale( 0xc );
    private static int iconCount                   = 8;
    private int scrollOffset                      = 0;
    /**
     * Index into progressValues used by advanceProgress; progressValues has one element.
     */
    private int currentSlot                       = 0;
    /**
     * Persisted progress counter, read in initialize and written first by saveGame.
     */
    private int progressValues[]                  = new int[ 1 ];
    /**
     * Text table read from /properties.txt; it stays null until the first lookup.
     */
    private Hashtable properties                   = null;
    public Frame menuIcons[];
    public Container currentScreen;
    private Container dialogScreen;
    private Container mainGroup;
    private Container backgroundGroup;
    private Container quitDialog;
    private Container landscapeDialog;
    /**
     * Current state of the front end; the values used below are 1, 2, 3, 4, 7, 8, 10 to 18 and 20.
     */
    private int mode;
    /**
     * Mode in effect when the landscape warning appeared, restored by sizeChanged.
     */
    private int savedMode;
    public static boolean aboutEnabled             = false;
    /**
     * Volume from 0 to 100, changed in steps of 10 and shown to the player as volume / 10.
     */
    public static int volume                       = 100;
    /**
     * Written and read back as a short in the save record; nothing else here changes it.
     */
    private short saveFlags                       = 0x2f09;

    /**
     * Cached options.png shared by createMenu and changeMode; it stays null while loading fails,
     * so the next call tries again.
     */
    private static Image optionsImage;
    
    /**
     * Default colors for styling dialogs.
     */
    private static int lightColor[] = new int[] { 255, 255, 255 };
    private static int accentColor[] = new int[] { 235, 0, 36 };
    private static int highlightColor[] = new int[] { 255, 0, 36 };
    
    /**
     * Shared bitmap font used by menus and dialogs, loaded by loadGameFont.
     */
    private static BitmapFont gameFont;

    private static int normalColors[];
    private static int selectedColors[];

    /**
     * Colour pairs copied into backColor and textColor when a text page mode starts.
     */
    static
    {
        normalColors = new int[] { 235, 0, 36 };
        selectedColors = new int[] { 255, 255, 255 };
    }
    
    /**
     * Construction only hands the MIDlet to Env; menus, icons and saved settings are set up later
     * in initialize.
     */
    public MainMenuScreen( MIDlet midlet, int width, int height )
    {
        super( midlet, -1, -1 );
    }
    
    /**
     * Prepares a game start for modes 7 and 20: it clears the background, silences audio and asks
     * the subclass for the scene that changeMode then adds and starts.
     */
    private void initScreen()
    {
        setBackgroundColor( null );
        sound.stopAll( );
        currentScreen = createInitialScreen();
    }
    
    /**
     * The next processPending call finishes and discards the paused or running scene and rebuilds
     * the main menu.
     */
    public final void markSwitchPending()
    {
        pendingSwitch = true;
    }
    
    /**
     * Builds a sprite by type. Type 1 makes a container with a base sprite and, when doubleFrame
     * is set, a second sprite sharing its bottom edge. That copy's left edge matches the base when
     * mirrorFrame is set; otherwise its x is 0. Type 2 records scrollOffset, type 3 returns the
     * decoded text page colorIndex, and any other type gives null.
     */
    public final Sprite buildItem( int type, int colorIndex, int itemIndex )
    {
        switch( type )
        {
            case 1:
            {
                currentSlot = itemIndex + colorIndex;
                Container animation = new Container( );
                ( (Frame)null ).setFrame( currentSlot );
                Sprite base = new Sprite( null );
                animation.addChild( base );

                if( doubleFrame )
                {
                    ( (Frame)null ).setFrame( currentSlot );
                    Sprite copy = new Sprite( null );

                    if( mirrorFrame )
                    {
                        copy.setBottom( base.getBottom( ) );
                        copy.setLeft( base.getBounds( )[ 0 ] );
                    }
                    else
                    {
                        copy.setBottom( base.getBottom( ) );
                        copy.position[ 0 ] = 0;
                    }

                    animation.addChild( copy );
                }

                return animation;
            }

            case 2:
                scrollOffset = colorIndex;
                ( (Frame)null ).setFrame( scrollOffset );

                return new Sprite( null );

            case 3:
                selectedIndex = colorIndex;

                return decodePage( selectedIndex );

            default:

                return null;
        }
    }
    
    /**
     * Tags type 1 items with 14 and type 2 items with 16 and makes this object their manager, so
     * onItemEvent later handles them under those cases; it returns false for any other type so the
     * caller knows nothing was configured.
     */
    public final boolean configureItem( int type, Sprite sprite )
    {
        switch( type )
        {
            case 1:
                sprite.lifetimes[ 2 ] = 14;
                sprite.manager = this;
                sprite.blink( 1 );
                sprite.setDuration( 23, (byte)15 );

                return true;

            case 2:
                sprite.lifetimes[ 2 ] = 16;
                sprite.manager = this;
                sprite.blink( 1 );
                sprite.setDuration( 24, (byte)18 );

                return true;

            default:

                return false;
        }
    }
    
    /**
     * Event 3 recomputes whether the page scroll arrows are shown.
     */
    public final void onEvent( int event )
    {
        switch( event )
        {
            case 3:
                updateScrollArrows();
                break;
        }
    }
    
    private void changeMode( byte newMode )
    {
        Image splashImage;
        int bgColor[];
        Sprite splashSprite;

        switch( newMode )
        {
            case 2:
                // Mode 2 is the full-screen splash, drawn over a black background.
                currentScreen = new Container( 0, 0, Env.width, Env.height );
                splashImage = null;
                bgColor = new int[] { 0, 0, 0 };

                try
                {
                    // A missing or unreadable image is caught here, so the splash still appears
                    // with only its background.
                    splashImage = Env.createImage( splashPath2 );
                }
                catch( Exception e )
                {
                    // The splash screen is shown without an image.
                }

                if( bgColor[ 0 ] == -1 )
                {
                    currentScreen.setBackground( null );
                }
                else
                {
                    currentScreen.setBackground( bgColor );
                }

                if( splashImage != null )
                {
                    splashSprite = new Sprite( new Frame( splashImage ) );
                    splashSprite.position[ 0 ] = Env.width / 2;
                    splashSprite.setTop( 0 );
                    currentScreen.addChild( splashSprite );

                    if( bgColor[ 0 ] == -1 )
                    {
                        // The clip is narrowed to the splash bounds, and clipApplied is cleared so
                        // Env applies the new clip on its next draw.
                        Env.clip[ 0 ] = splashSprite.getBounds()[ 0 ];
                        Env.clip[ 1 ] = splashSprite.getBounds()[ 1 ];
                        Env.clip[ 2 ] = splashSprite.getBounds()[ 2 ];
                        Env.clip[ 3 ] = splashSprite.getBounds()[ 3 ];
                        clipApplied = false;
                    }
                }

                // Gives the splash a finite lifetime. When it detaches, onDetach sees the tag 2
                // stored below and moves on to the menu.
                currentScreen.setLifetime( (short)0x3c );
                break;

            case 3:
                // Mode 3 is the main menu; currentScreen is only an empty holder, and the menu
                // list itself comes from buildMainMenu.
                currentScreen = new Container( );

                if( !MenuList.isActive() )
                {
                    Image loadedImage = loadOptionsImage();
                    Frame frame = new Frame( loadedImage, 0, 0, loadedImage
                        .getWidth( ),
                        loadedImage.getHeight( ) / 2, 2, 0x10, 0x7f );
                    MenuList recycledMenu = new MenuList( this, frame,
                        getGameFont( ) );
                    int itemCount = 7;

                    if( aboutEnabled )
                    {
                        itemCount++ ;
                    }

                    recycledMenu.setItemCount( itemCount );
                }

                // Only when no game is paused does the root turn black and the subclass hook
                // onShow run; with a paused scene the menu is laid over that scene.
                if( pausedScreen == null )
                {
                    setBackgroundColor( zeroColor );
                    onShow( );
                }

                buildMainMenu( );
                break;

            case 4:
                // Mode 4 shows the instruction pages on a full-screen backing container drawn at
                // priority 10.
                backColor = normalColors;
                textColor = selectedColors;
                // Saved so exitToMenu can bring back the menu's background when the pages close.
                originalPalette = getRoot( ).getBackground( );
                backgroundGroup = new Container( 0, 0, Env.width, Env.height );
                backgroundGroup.setBackground( backColor );
                backgroundGroup.priority = 10;
                add( backgroundGroup );
                mainGroup = new Container( 0, 0, Env.width, Env.height );

                if( pausedScreen != null )
                {
                    pausedScreen.hide( );
                }

                selectedIndex = 0;
                mode = 4;
                setBackgroundColor( backColor );
                pageCount = 0;
                textPages = new Vector( );
                String saveKeyPrefix = getSaveKey( );
                String pageKey = saveKeyPrefix;

                // Pages come from the properties getSaveKey()+"0", +"1" and so on, and stop at the
                // first missing or empty one. For example, with keys P0 and P1 present and P2
                // missing, pageCount ends at 2.
                while( ( pageKey = getProperty( saveKeyPrefix + pageCount ) )
                    != null )
                {
                    if( pageKey.length( ) <= 0 )
                    {
                        break;
                    }

                    // A page whose text ends with "Version: " gets the MIDlet-Version attribute
                    // appended.
                    if( pageKey.endsWith( "Version: " ) )
                    {
                        pageKey += getMIDlet( )
                            .getAppProperty( "MIDlet-Version" );
                    }

                    textPages.addElement( pageKey );
                    pageCount++ ;
                }

                // The up and down arrows sit centred 6 px from the top and bottom edges, inside
                // menuGroup so they can be hidden together.
                menuGroup = new Container( );
                upArrow = new Sprite( menuIcons[ 0 ] );
                upArrow.position[ 0 ] = Env.width / 2;
                upArrow.position[ 1 ] = 6;
                menuGroup.addChild( upArrow );
                downArrow = new Sprite( menuIcons[ 2 ] );
                downArrow.position[ 0 ] = Env.width / 2;
                downArrow.position[ 1 ] = Env.height - 6;
                menuGroup.addChild( downArrow );
                // Two 12 px bands in the page colour cover the top and bottom of the screen,
                // masking text that scrolls under them.
                RectShape rectShape = new RectShape( 0, 0, Env.width, 12 );
                rectShape.setColor( backColor );
                Frame rectFrame = new Frame( rectShape );
                Sprite top = new Sprite( rectFrame );
                Sprite bottom = new Sprite( 0, Env.height - 12, rectFrame );
                menuGroup.blink( Anchor.BLINK );
                mainGroup.addChild( top );
                mainGroup.addChild( bottom );
                // The left and right page arrows sit 12 px from each side at mid-height.
                leftArrow = new Sprite( menuIcons[ 1 ] );
                leftArrow.position[ 0 ] = 12;
                leftArrow.position[ 1 ] = Env.height / 2;
                leftArrow.blink( Anchor.BLINK );
                mainGroup.addChild( leftArrow );
                rightArrow = new Sprite( menuIcons[ 3 ] );
                rightArrow.position[ 0 ] = Env.width - 12;
                rightArrow.position[ 1 ] = Env.height / 2;
                rightArrow.blink( Anchor.BLINK );
                mainGroup.addChild( rightArrow );
                // The first page is shown before updateScrollArrows runs, because that call
                // depends on the textHeight that decoding sets.
                showPage( 0 );
                menuGroup.blink( Anchor.BLINK );
                mainGroup.addChild( menuGroup );
                updateScrollArrows();
                add( mainGroup );

                // Returning here skips the shared tail, so mode stays 4 and the page added by
                // showPage is not added a second time.
                return;

            case 7:
                initScreen( );
                break;

            // Mode 8 is the about page: the same layout as the instructions, but with one page and
            // no header.
            case 8:
                backColor = normalColors;
                textColor = selectedColors;
                originalPalette = getRoot( ).getBackground( );
                backgroundGroup = new Container( 0, 0, Env.width, Env.height );
                backgroundGroup.setBackground( backColor );
                backgroundGroup.priority = 10;
                add( backgroundGroup );
                mainGroup = new Container( 0, 0, Env.width, Env.height );
                mode = 8;

                if( pausedScreen != null )
                {
                    pausedScreen.hide( );
                }

                textPages = new Vector( );
                selectedIndex = 0;
                pageCount = 1;
                mode = 8;
                setBackgroundColor( backColor );
                saveKeyPrefix = getSaveKey( );
                // The about text comes from getSaveKey()+"AboutText".
                pageKey = getProperty( saveKeyPrefix + "AboutText" );
                String pageText = pageKey;
                String midletVersion = getMIDlet( ).getAppProperty(
                    "MIDlet-Version" );
                char insertChar = '*';
                // The first '*' in the text is replaced by the MIDlet-Version attribute. For
                // example, "Build * ready" becomes "Build " + version + " ready", and a leading
                // '*' is handled by the markerIndex == 0 branch.
                int markerIndex = pageText.indexOf( insertChar );

                if( pageText.indexOf( insertChar ) == -1 )
                {
                    pageKey = pageText;
                }
                else if( markerIndex > 0 && markerIndex < pageText.length( ) )
                {
                    pageKey = pageText.substring( 0, markerIndex )
                        + midletVersion + pageText.substring( markerIndex + 1 );
                }
                else if( markerIndex == 0 )
                {
                    pageKey = midletVersion
                        + pageText.substring( markerIndex + 1 );
                }
                else
                {
                    pageKey = pageText.substring( 0, markerIndex )
                        + midletVersion;
                }

                textPages.addElement( pageKey );
                menuGroup = new Container( );
                upArrow = new Sprite( menuIcons[ 0 ] );
                upArrow.position[ 0 ] = Env.width / 2;
                upArrow.position[ 1 ] = 6;
                menuGroup.addChild( upArrow );
                downArrow = new Sprite( menuIcons[ 2 ] );
                downArrow.position[ 0 ] = Env.width / 2;
                downArrow.position[ 1 ] = Env.height - 6;
                menuGroup.addChild( downArrow );
                rectShape = new RectShape( 0, 0, Env.width, 12 );
                rectShape.setColor( backColor );
                rectFrame = new Frame( rectShape );
                top = new Sprite( rectFrame );
                bottom = new Sprite( 0, Env.height - 12, rectFrame );
                menuGroup.blink( Anchor.BLINK );
                mainGroup.addChild( top );
                mainGroup.addChild( bottom );
                leftArrow = new Sprite( menuIcons[ 1 ] );
                leftArrow.position[ 0 ] = 12;
                leftArrow.position[ 1 ] = Env.height / 2;
                leftArrow.blink( Anchor.BLINK );
                mainGroup.addChild( leftArrow );
                rightArrow = new Sprite( menuIcons[ 3 ] );
                rightArrow.position[ 0 ] = Env.width - 12;
                rightArrow.position[ 1 ] = Env.height / 2;
                rightArrow.blink( Anchor.BLINK );
                mainGroup.addChild( rightArrow );
                showPage( 0 );
                menuGroup.blink( Anchor.BLINK );
                mainGroup.addChild( menuGroup );
                updateScrollArrows();
                add( mainGroup );

                return;

            // Mode 13 changes nothing here, not even the mode field.
            case 13:
                return;

            case 20:
                initScreen( );
                break;
        }

        // buildMainMenu already set mode 11, but this assignment overwrites it with 3. A live
        // menuWidget turns it back into 11 so keys reach the menu list.
        mode = newMode;

        if( mode == 3 && menuWidget != null )
        {
            mode = 11;
        }

        currentScreen.priority = 10;
        // The mode number is stored as the sprite's tag, which onDetach switches on when a splash
        // expires.
        currentScreen.lifetimes[ 2 ] = newMode;

        // The screen's manager is filled in only when the screen has none, so a scene that chose
        // its own listener keeps it.
        if( currentScreen.manager == null )
        {
            currentScreen.manager = this;
        }

        add( currentScreen );

        // Continue game: any Exception from continueGame falls back to a fresh game; any other
        // Throwable also starts fresh and returns.
        if( newMode == 20 )
        {
            try
            {
                ( (Scene)currentScreen ).continueGame( );
            }
            catch( Exception e )
            {
                ( (Scene)currentScreen ).startNewGame( );
            }
            catch( Throwable t )
            {
                ( (Scene)currentScreen ).startNewGame( );

                return;
            }
        }
        else if( newMode == 7 )
        {
            ( (Scene)currentScreen ).startNewGame( );
        }
    }
    
    /**
     * Replaces the current page: the old one is killed, and the new one is centred horizontally
     * with its top just below the 12 px band.
     */
    private void showPage( int pageIndex )
    {
        if( currentScreen != null )
        {
            currentScreen.kill( );
        }

        currentScreen = (Container)decodePage( pageIndex );
        currentScreen.position[ 0 ] = Env.width / 2;
        currentScreen.setTop( 12 );
        currentScreen.priority = 10;
        add( currentScreen );
    }
    
    /**
     * Lays out one text page as a column. Outside the about mode a bold "instructions (n/total)"
     * header comes first. Each non-empty line of the page becomes a label wrapped to the screen
     * width minus 24, and every item is followed by a 12 px gap.
     */
    private Sprite decodePage( int pageIndex )
    {
        Container textGroup = new Container( );
        String pageText = textPages.elementAt( pageIndex ).toString( );
        Sprite headerSprite = null;

        if( mode != 8 )
        {
            TextLabel headerLabel = new TextLabel( getText( "M_INSTRUCTIONS",
                "instructions" )
                + " (" + ( pageIndex + 1 ) + "/" + pageCount + ")" );
            headerLabel.setFont( boldFont );
            headerLabel.setColor( textColor );
            headerSprite = new Sprite( new Frame( headerLabel ) );
            headerSprite.setTop( 0 );
            textGroup.addChild( headerSprite );
        }

        Vector lineParts = new Vector( );
        int lineStart = 0;
        int lineEnd = 0;

        // Splits on "\n". For "a\n\nb" the parts are "a", "" and "b", and the empty one is skipped
        // later; a trailing newline adds nothing, because lineStart then equals the length.
        while( lineStart < pageText.length( )
            && ( lineEnd = pageText.indexOf( "\n", lineStart ) ) != -1 )
        {
            lineParts.addElement( pageText.substring( lineStart, lineEnd ) );
            lineStart = lineEnd + 1;
        }

        if( lineStart < pageText.length( ) )
        {
            lineParts.addElement( pageText.substring( lineStart, pageText
                .length( ) ) );
        }

        Enumeration lineEnumeration = lineParts.elements( );
        int nextY;

        if( headerSprite != null )
        {
            nextY = headerSprite.getBottom( ) + 12;
        }
        else
        {
            nextY = 0;
        }

        while( lineEnumeration.hasMoreElements( ) )
        {
            String lineValue = lineEnumeration.nextElement( ).toString( );

            if( lineValue.length( ) == 0 )
            {
                continue;
            }

            Sprite pageLineSprite;

            // A line wrapped in angle brackets is shown as a fixed "undefined" label instead of
            // its own text.
            if( lineValue.startsWith( "<" ) && lineValue.endsWith( ">" ) )
            {
                pageLineSprite = new Sprite( new Frame( new TextLabel( "undefined" ) ) );
            }
            else
            {
                TextLabel pageLineLabel = new TextLabel( lineValue );
                pageLineLabel.setFont( smallFont );
                pageLineLabel.setColor( textColor );
                pageLineLabel.setWidth( Env.width - 24 );
                pageLineSprite = new Sprite( new Frame( pageLineLabel ) );
            }

            pageLineSprite.setTop( nextY );
            textGroup.addChild( pageLineSprite );
            nextY = pageLineSprite.getBottom( ) + 12;
        }

        textHeight = nextY;
        textGroup.fitToChildren( );
        textGroup.fitToChildren( );

        return textGroup;
    }
    
    /**
     * Called from changeMode(3) only when no game is paused.
     */
    protected void onShow()
    {
        // Meant to be overriden by inheriting class.
    }

    /**
     * Marks the whole screen for repainting and refreshes it, so nothing drawn by the previous
     * state remains.
     */
    private void resetLayout()
    {
        Env.instance.repaintArea = new int[] { 0, 0, Env.width, Env.height };
        refresh( );
    }
    
    /**
     * Prepares to leave the menu. The subclass update hook runs first, then the menu list is
     * killed and both menu references are dropped. The current screen is killed only when no game
     * is paused, so a suspended scene survives.
     */
    private void releaseScreens()
    {
        onUpdate();

        if( menuWidget != null )
        {
            menuWidget.kill( );
        }

        menuWidget = null;
        menuPanel = null;
        
        if( pausedScreen == null && currentScreen != null )
        {
            currentScreen.kill( );
        }
    }
    
    /**
     * Subclass hook run at the start of releaseScreens.
     */
    public abstract void onUpdate();
    
    /**
     * Returns the cached options image; after a failed load it returns null, and the next call
     * tries again.
     */
    private static Image loadOptionsImage()
    {
        if( optionsImage == null )
        {
            try
            {
                optionsImage = Env.createImage( "options.png" );
            }
            catch( Exception e )
            {
            }
        }

        return optionsImage;
    }
    
    /**
     * Loads the font on first use; if loading fails, it returns null and the next call tries
     * again.
     */
    public static BitmapFont getGameFont()
    {
        if( gameFont == null )
        {
            loadGameFont( );
        }

        return gameFont;
    }
    
    /**
     * Builds a fresh menu list framed by the top half of options.png and styled from the static
     * menu settings. It is tagged 5 so onItemEvent sends its selections to performAction. On
     * failure the stack trace is printed and menuWidget keeps its previous value.
     */
    private final void createMenu()
    {
        try
        {
            Image menuImage = loadOptionsImage( );
            Frame gameFrame = new Frame( menuImage, 0, 0, menuImage
                .getWidth( ),
                menuImage.getHeight( ) / 2, 2, 0x10, 0x7f );
            MenuList currentMenu = new MenuList( this, gameFrame,
                getGameFont( ) );
            currentMenu.lifetimes[ 2 ] = 5;

            currentMenu.setSpacing( 4 );
            currentMenu.setAlign( menuAlign );
            currentMenu.setAnchor( menuAnchor );
            currentMenu.setStyle( menuStyle );

            currentMenu.setHighlight( menuHighlight );
            currentMenu.setPalette( palette );
            menuWidget = currentMenu;
        }
        catch( Exception e )
        {
            e.printStackTrace( );
        }
    }
    
    /**
     * Runs the start-up sequence: tick rate, click sound, arrow icons, font and saved settings,
     * then the splash, with the landscape warning on top when the screen is too wide.
     */
    public void initialize()
    {
        setTickRate( 24 );

        soundEnabled = false;
        Integer mapped = (Integer)valueMap.get( "click" );
        clickIndex = mapped == null ? -1 : mapped.intValue( );

        Image iconMapImage = null;

        try
        {
            iconMapImage = Env.createImage( "menu_items.png" );
        }
        catch( Exception e )
        {

        }

        // Four 7x7 cells from menu_items.png at (96,0), (103,0), (96,7) and (103,7); changeMode
        // uses them as the up, left, down and right arrows.
        menuIcons = new Frame[ 4 ];
        menuIcons[ 0 ] = new Frame( new ImageSprite( 0, 0, iconMapImage,
            new int[] { 96, 0, 7, 7 }, null ) );
        menuIcons[ 1 ] = new Frame( new ImageSprite( 0, 0, iconMapImage,
            new int[] { 103, 0, 7, 7 }, null ) );
        menuIcons[ 2 ] = new Frame( new ImageSprite( 0, 0, iconMapImage,
            new int[] { 96, 7, 7, 7 }, null ) );
        menuIcons[ 3 ] = new Frame( new ImageSprite( 0, 0, iconMapImage,
            new int[] { 103, 7, 7, 7 }, null ) );

        loadGameFont( );
        new Alignment( -1, 3, 26, Env.width / 5 << 2 );
        RecordStore saveStore = null;
        progressValues = new int[ 1 ];

        try
        {
            // The store is opened without creating it, so a first run throws and lands in the
            // catch, which turns sound on and keeps the default values.
            RecordEnumeration recordEnum = ( saveStore = RecordStore.openRecordStore( "save_game", false ) )
                .enumerateRecords( null, null, false );
            byte[] storedData = saveStore.getRecord( recordEnum
                .nextRecordId( ) );
            DataInputStream dataStream = new DataInputStream(
                new ByteArrayInputStream( storedData ) );

            // The read order (progress ints, sound flag, volume, flags short) matches the order
            // saveGame writes.
            for( int valueIndex = 0; valueIndex < progressValues.length; valueIndex++ )
            {
                progressValues[ valueIndex ] = dataStream.readInt( );
            }
            
            soundEnabled = dataStream.readBoolean( );
            volume = dataStream.readInt( );
            sound.setVolume( volume );
            saveFlags = dataStream.readShort( );

            // The store is closed and the reference cleared so the cleanup below does not close it
            // a second time.
            saveStore.closeRecordStore( );
            dataStream.close( );
            saveStore = null;
            System.gc( );
        }
        catch( Exception exception )
        {
            soundEnabled = true;
        }

        // Closes the store if an exception left it open after it was opened.
        if( saveStore != null )
        {
            try
            {
                saveStore.closeRecordStore( );
            }
            catch( Exception exception )
            {

            }
        }
        
        changeMode( (byte)2 );
        if( isLandscape( getWidth( ), getHeight( ) ) )
        {
            showLandscapeWarning( );

            return;
        }
    }
    
    /**
     * Does pending and held-key work. A pending switch finishes and discards the game scene and
     * rebuilds the menu. In text modes, held UP or DOWN scrolls the page, and in mode 11 held UP
     * or DOWN repeats menu moves.
     */
    public final void processPending( )
    {
        Sprite page;

        if( pendingSwitch )
        {
            // If no game is paused, the running scene is treated as the paused one, so the
            // teardown below covers both cases.
            if( pausedScreen == null )
            {
                pausedScreen = currentScreen;
            }

            advanceProgress( 0 );
            ( (Scene)pausedScreen ).finish( );

            if( menuWidget != null )
            {
                menuWidget.kill( );
            }

            pausedScreen.kill( );
            remove( pausedScreen );
            pausedScreen = null;
            currentScreen = null;
            pendingSwitch = false;
            changeMode( (byte)3 );

            // After the teardown the mode becomes 10 when resumeFlag was set and 11 otherwise.
            if( !resumeFlag )
            {
                mode = 11;
            }
            else
            {
                mode = 10;
            }

            resumeFlag = false;
        }

        if( mode == 4 || mode == 8 )
        {
            page = currentScreen;

            if( isKeyDown( UP ) || isKeyDown( KEY_NUM2 ) )
            {
                // UP scrolls only when the text is taller than the space between the bands (height
                // minus 24) and the page has moved above its starting top of 12; each press moves
                // it down 12 px, never past 12.
                if( textHeight > Env.height - 24
                    && page.getBounds( )[ 1 ] < 12 )
                {
                    page.setTop( Math.min( page.getBounds( )[ 1 ]
                        + 12, 12 ) );
                }

                // Returning after UP keeps UP and DOWN from both acting in one call.
                return;
            }

            if( isKeyDown( DOWN ) || isKeyDown( KEY_NUM8 ) )
            {
                if( textHeight > Env.height - 24 )
                {
                    // DOWN stops once the text's bottom reaches height minus 12. With a height of
                    // 320 and a textHeight of 500, the lowest top is 320 - 12 - 500 = -192,
                    // reached in 12 px steps from 12.
                    if( page.getBounds( )[ 1 ] + textHeight > Env.height - 12 )
                    {
                        page.setTop( Math.max( page.getBounds( )[ 1 ]
                            - 12, Env.height - 12 - textHeight ) );
                    }
                }
            }
        }
        else if( mode == 11 )
        {
            // While a selection is remembered, UP or DOWN reported down is passed on to handleKey
            // again.
            if( lastSelection > -1 )
            {
                if( isKeyDown( UP ) )
                {
                    handleKey( UP );
                }
                else if( isKeyDown( DOWN ) )
                {
                    handleKey( DOWN );
                }
            }
        }
    }
    
    /**
     * Shows the quit prompt in mode 12. The dialog colours are reset to their defaults, the
     * question is centred, and "yes" and "no" boxes are pinned to the bottom-right and bottom-left
     * corners. When useMarkers is set, the labels get "#" and "*" markers, matching the pound and
     * star keys that handleKey accepts for yes and no.
     */
    private void showQuitConfirm()
    {
        mode = 12;
        quitDialog = new Container( 0, 0, Env.width, Env.height );
        lightColor = new int[] { 255, 255, 255 };
        accentColor = new int[] { 235, 0, 36 };
        highlightColor = new int[] { 255, 0, 36 };
        createDialog( quitDialog, getText( "M_QUIT",
            "Are you sure you want to quit?" ), (short)0, 0 );

        Sprite yesButton = createDialog( quitDialog, useMarkers ? "# "
            + getText( "M_YES", "yes" ) : getText( "M_YES", "yes" ),
            (short)0, 0 );
        yesButton.setBottom( Env.height );
        yesButton.setRight( Env.width );
        yesButton.lifetimes[ 2 ] = 25071;
        yesButton.manager = this;

        Sprite noButton = createDialog( quitDialog, useMarkers ? "* "
            + getText( "M_NO", "no" ) : getText( "M_NO", "no" ), (short)0, 0 );
        noButton.setBottom( Env.height );
        noButton.setLeft( 0 );
        noButton.lifetimes[ 2 ] = 25072;
        noButton.manager = this;
        add( quitDialog );
    }
    
    /**
     * Wider than tall by more than 12 px counts as landscape: 320x240 does (320 > 252), 250x240
     * does not. sizeChanged clears the warning only once height >= width, so sizes in between
     * change nothing.
     */
    private static boolean isLandscape( int width, int height )
    {
        if( width > height + 12 )
        {
            return true;
        }

        return false;
    }
    
    /**
     * Clears flag 0x400 on the current screen and the menu, remembers the mode, and switches to
     * mode 15, where handleKey ignores every key, while a full-screen dialog in the border colour
     * shows the warning.
     */
    private void showLandscapeWarning()
    {
        if( currentScreen != null )
        {
            currentScreen.setFlag( 0x400, false );
        }
        
        if( menuWidget != null )
        {
            menuWidget.setFlag( 0x400, false );
        }

        savedMode = mode;
        mode = 15;
        landscapeDialog = new Container( 0, 0, Env.width, Env.height );
        landscapeDialog.setBackground( borderColor );
        createDialog( landscapeDialog, getText("M_LANDSCAPE", 
                "Landscape mode not supported."), (short)0, 0 );

        add( landscapeDialog );
    }
    
    /**
     * Ends the application through the MIDlet.
     */
    public final void exitGame()
    {
        getMIDlet().notifyDestroyed( );
    }
    
    /**
     * Shows the warning when the screen turns landscape. When height is at least width again, it
     * restores the saved mode, sets flag 0x400 again and removes the dialog. If the warning
     * interrupted a splash (mode 1 or 2), that splash is discarded and the menu is built directly.
     */
    public void sizeChanged(int width, int height)
    {
        if (isLandscape(width, height) && mode != 15)
        {
            showLandscapeWarning();
        }
        else if (height >= width && mode == 15)
        {
            mode = savedMode;

            if (currentScreen != null)
            {
                currentScreen.setFlag(0x400, true);
            }
            
            if (menuWidget != null)
            {
                menuWidget.setFlag(0x400, true);
            }

            landscapeDialog.kill();
            landscapeDialog = null;

            if (mode == 1 || mode == 2)
            {
                currentScreen.manager = null;
                currentScreen.kill();
                resetClip();
                currentScreen.flush();
                changeMode((byte)3);
            }
        }
    }
    
    /**
     * In splash or game modes, or while a game is paused, the whole screen is repainted and audio
     * stopped; in any other mode only the click sound plays.
     */
    public final void resume()
    {
        if (mode == 0 || mode == 7 || mode == 20 || mode == 2
            || mode == 1 || pausedScreen != null)
        {
            resetLayout();
            sound.stopAll();
        }
        else
        {
            playClickSound();
        }
    }
    
    /**
     * Suspends first; a dialog scene that reports it cannot pause is left running, and every other
     * screen goes through setPaused(true).
     */
    public final void pause()
    {
        suspend();

        if (currentScreen instanceof DialogScene
            && !((Scene)currentScreen).canPause())
        {
            return;
        }

        setPaused(true);
    }
    
    /**
     * pause(true) acts only while a game runs (mode 7 or 20) and none is paused: it saves the
     * clip, clears flag 0x400 on the scene, parks it in pausedScreen and builds the menu.
     * pause(false) needs a paused scene; it restores the clip, flag and scene, and always ends in
     * mode 7, even after a game continued from mode 20.
     */
    public final void setPaused( boolean pause )
    {
        if( pause )
        {
            if( pausedScreen == null && ( mode == 7 || mode == 20 ) )
            {
                System.gc( );
                savedRegion = clip;
                // The menu needs the full screen, so the game's clip is set aside and clipApplied
                // cleared so Env applies the full-screen clip.
                clip = new int[] { 0, 0, Env.width, Env.height };
                Env.instance.clipApplied = false;
                sound.stopAll( );
                ( (Scene)currentScreen ).setSuspended( true );
                currentScreen.setFlag( 0x400, false );
                pausedScreen = currentScreen;
                currentScreen = null;
                buildMainMenu( );
            }
            else
            {
                sound.stopAll( );
            }
        }
        else
        {
            if( menuWidget != null )
            {
                menuWidget.kill( );
            }

            clip = savedRegion;
            Env.instance.clipApplied = false;
            pausedScreen.setFlag( 0x400, true );
            currentScreen = pausedScreen;
            resetLayout( );
            super.paused = false;
            ( (Scene)currentScreen ).setSuspended( false );
            pausedScreen = null;
            mode = 7;
        }
    }
    
    /**
     * Routes a key by mode. Modes 14, 15 and 16 swallow keys, and the transient mode 18 set by
     * performAction matches no case, so keys pressed then are dropped.
     */
    public final void handleKey( int key )
    {
        int action = getGameAction( key );

        switch( mode )
        {
            // Any key skips the current splash: from the first splash to the second, and from the
            // second to the main menu.
            case 1:
                remove( currentScreen );
                resetClip( );
                changeMode( (byte)2 );

                break;

            case 2:
                remove( currentScreen );
                resetClip( );
                changeMode( (byte)3 );

                break;

            case 4:
            case 8:

                // UP and DOWN are ignored here because processPending scrolls. LEFT on the first
                // page or RIGHT on the last returns to the menu, and any other key also leaves;
                // with 3 pages, RIGHT on index 2 exits.
                switch( action )
                {
                    case UP:
                    case DOWN:
                    case KEY_NUM2:
                    case KEY_NUM8:
                        return;

                    case LEFT:
                    case KEY_NUM4:

                        if( selectedIndex == 0 )
                        {
                            exitToMenu();

                            return;
                        }

                        showPage( --selectedIndex );

                        return;

                    case RIGHT:
                    case KEY_NUM6:

                        if( selectedIndex == pageCount - 1 )
                        {
                            exitToMenu();

                            return;
                        }

                        showPage( ++selectedIndex );

                        return;

                    default:

                        exitToMenu( );

                        return;
                }

            case 3:
            case 10:
                menuPanel.handleInput( key );

                break;

            case 7:
            case 20:
                // The 0 key pauses the game; every other key goes to the running scene.
                if( key == KEY_NUM0 || action == KEY_NUM0 )
                {
                    pause();

                    return;
                }
                ( (Scene)currentScreen ).onKey( key );

                break;

            case 11:
                MenuList gameMenuList = (MenuList)menuWidget;
                int option = gameMenuList.getSelectedId( );

                // When the selected item has id 8, LEFT and RIGHT change the volume before the
                // list sees the key, and each change is saved.
                if( option == 8 )
                {
                    switch( action )
                    {
                        case LEFT:

                            // For example, 10 minus 10 gives 0: sound switches off, the label
                            // reads "sound is off", and the early return keeps the key from the
                            // list.
                            if( ( volume -= 10 ) <= 0 )
                            {
                                volume = 0;
                                soundEnabled = false;

                                String offMsg = getText(
                                    "M_SOUND_IS_OFF", "sound is off" );

                                gameMenuList.setItemText( 8, null, offMsg );
                                sound.stopAll( );
                                saveGame( );

                                return;
                            }

                            gameMenuList.setItemText( 8, null, getText( "M_VOLUME",
                                "volume" )
                                + ": " + ( volume / 10 ) );
                            sound.setVolume( volume );
                            saveGame( );

                            break;

                        case RIGHT:

                            // The value is capped at 100, so 100 plus 10 stays 100, and the label
                            // shows volume / 10, such as "volume: 7" for 70.
                            if( ( volume += 10 ) > 100 )
                            {
                                volume = 100;
                            }

                            boolean wasMuted = !soundEnabled;
                            soundEnabled = true;

                            // The click plays only when this press turned sound back on and no
                            // game is paused.
                            if( wasMuted && pausedScreen == null )
                            {
                                playClickSound();
                            }

                            gameMenuList.setItemText( 8, null, getText( "M_VOLUME",
                                "volume" )
                                + ": " + ( volume / 10 ) );
                            sound.setVolume( volume );
                            saveGame( );

                            break;
                    }
                }

               ( (MenuList)menuWidget ).onKey( key );

                break;

            case 12:
            case 17:

                // Action 15, the star key or the 1 key answers "no": the dialog closes and the
                // menu is rebuilt.
                if( action == 15 || key == KEY_STAR || key == KEY_NUM1 )
                {
                    quitDialog.kill( );
                    buildMainMenu( );

                    return;
                }

                if( action == 17 || key == KEY_POUND || key == KEY_NUM3 )
                {
                    // In mode 12, "yes" quits at once. In mode 17 it first opens platformUrl,
                    // shows a connection error dialog if that fails, and exits in both cases.
                    if( mode == 12 )
                    {
                        exitGame( );

                        return;
                    }

                    boolean failed = false;

                    try
                    {
                        getMIDlet( ).platformRequest( platformUrl );
                        sound.stopAll( );
                    }
                    catch( ConnectionNotFoundException cnfe )
                    {
                        cnfe.getMessage( );
                        failed = true;
                    }
                    catch( Throwable error )
                    {
                        error.printStackTrace( );
                        failed = true;
                    }

                    if( failed )
                    {
                        createDialog( getRoot( ), getText( "M_CONNECTION_ERROR",
                            "Connection Error" ), (short)0, 36 );
                    }

                    exitGame( );
                    mode = 11;

                    return;
                }

                return;

            case 13:
                closeScreen();

                return;

            case 14:
                return;

            case 15:
                return;

            case 16:
                return;
        }
    }
    
    /**
     * Needs dialogScreen set: it is flushed and killed, then the menu is rebuilt and left in mode
     * 11.
     */
    private void closeScreen()
    {
        dialogScreen.flush( );
        dialogScreen.kill( );
        dialogScreen = null;
        changeMode( (byte)3 );
        mode = 11;
    }
    
    /**
     * Leaves a text page. The page is killed, the saved background restored and the page groups
     * torn down. With no paused game the menu is rebuilt through changeMode(3); with one, the
     * paused scene is shown again under a new menu list.
     */
    private void exitToMenu()
    {
        if( currentScreen != null )
        {
            currentScreen.kill( );
        }

        setBackgroundColor( originalPalette );
        mainGroup.clear( );
        mainGroup.kill( );
        menuGroup.kill( );
        mainGroup = null;
        overlayPanel = null;
        System.gc( );
        backgroundGroup.kill( );

        if( pausedScreen == null )
        {
            changeMode( (byte)3 );
        }
        else
        {
            pausedScreen.show( );
            resetLayout( );
            buildMainMenu( );
        }
    }
    
    /**
     * Resets the clip to the whole screen and clears clipApplied so Env applies it again.
     */
    private final void resetClip()
    {
        clip[ 0 ] = 0;
        clip[ 1 ] = 0;
        clip[ 2 ] = Env.width;
        clip[ 3 ] = Env.height;
        super.clipApplied = false;
    }
    
    /**
     * Tags 1 and 2 are the splash screens, since changeMode tags each screen with its mode. Expiry
     * of the first splash clears its background and starts the second; expiry of the second opens
     * the main menu. Each splash image is unloaded once its splash ends.
     */
    public final void onDetach( Sprite sprite )
    {
        switch( sprite.lifetimes[ 2 ] )
        {
            case 1:
                resetClip( );
                currentScreen.setBackground( null );
                currentScreen.flush( );
                Env.unloadImage( splashPath1 );
                changeMode( (byte)2 );

                break;

            case 2:
                resetClip( );
                currentScreen.flush( );
                Env.unloadImage( splashPath2 );
                changeMode( (byte)3 );
                
                break;
        }
    }
    
    public final boolean isFocusable( Sprite item )
    {
        return true;
    }
    
    public final void onStep( Sprite sprite )
    {
    }
    
    public final boolean acceptsInput( Sprite sprite, int keyCode,
        int gameAction )
    {
        return true;
    }
    
    /**
     * Arrows are shown when the page is taller than the space between the 12 px bands; with a
     * height of 320 that means a textHeight above 296. Otherwise the up and down group is hidden.
     */
    private final void updateScrollArrows()
    {
        if( textHeight > Env.height - 24 )
        {
            leftArrow.blink( Anchor.BLINK );
            rightArrow.blink( Anchor.BLINK );
            menuGroup.blink( Anchor.BLINK );
        }
        else
        {
            menuGroup.hide( );
        }
    }
    
    /**
     * The tag set on each item picks its handler. Tag 5 is the menu list from createMenu, whose
     * action is the chosen item id. Tag 7 closes the dialog screen, and tag 14 rebuilds the menu
     * on action 15.
     */
    public final void onItemEvent( Sprite item, int action )
    {
        switch( item.lifetimes[ 2 ] )
        {
            case 5:
                performAction( action );

                return;

            case 7:
                closeScreen();

                return;

            case 14:

                switch( action )
                {
                    case 15:
                        item.blink( 0 );
                        buildMainMenu( );

                        return;
                }

                return;

            case 16:

                switch( action )
                {
                    case 18:

                        Paintable temp = ( (Frame)null ).getPaintable( );
                        int offset;

                        for( offset = 0; offset < ( (Object[])null ).length;
                            offset++ )
                        {
                            if( null == temp )
                            {
                                break;
                            }
                        }

                        item.blink( 0 );
                        performAction( offset );

                        return;
                }

                return;
        }
    }
    
    /**
     * Carries out a menu choice by item id. Mode 18 is set first so keys are dropped until the
     * chosen branch sets a real mode.
     */
    private void performAction( int option )
    {
        mode = 18;
        
        switch( option )
        {
            case 0:
                releaseScreens();                
                changeMode( (byte)7 );

                return;
            case 1:

                // "Continue" resumes a paused game; with none, the menu is released and a saved
                // game is continued in mode 20.
                if( pausedScreen == null )
                {
                    releaseScreens( );
                    changeMode( (byte)20 );

                    return;
                }

                resumeFlag = false;
                setPaused( false );

                return;

            case 2:

                // While a game is paused, only the menu list is killed, so releaseScreens does not
                // take the paused scene with it.
                if( pausedScreen == null )
                {
                    releaseScreens();
                }
                else
                {
                    menuWidget.kill( );

                }
                changeMode( (byte)4 );

                return;

            case 3:
                soundEnabled = false;
                sound.stopAll( );
                ( (Frame)null ).getItems( )[ ( (Frame)null ).getFrame( ) ] = null;
                ( (ActionListener)menuWidget ).onItemEvent( null, 6 );
                mode = 11;
                saveGame( );

                return;

            case 4:

                // With a paused game, the scene is abandoned, resumed through setPaused(false),
                // then hidden by clearing flag 0x400, and resumeFlag is set for processPending.
                // Without one, the menu is replaced by menuPanel in mode 10.
                if( pausedScreen != null )
                {
                    resumeFlag = true;
                    ( (Scene)pausedScreen ).abandon( );
                    Container resumedScreen = pausedScreen;
                    setPaused( false );
                    resumedScreen.setFlag( 0x400, false );
                    
                    return;
                }

                scrollOffset = 0;
                menuWidget.kill( );
                mode = 10;
                menuPanel.open( );

                return;

            case 5:
                resumeFlag = false;

                // "Exit" with a paused game abandons and hides that game in the same way as option
                // 4, but with resumeFlag cleared; otherwise it asks for quit confirmation.
                if( pausedScreen != null )
                {
                    ( (Scene)pausedScreen ).abandon( );
                    Container resumedScreen = pausedScreen;
                    setPaused( false );
                    resumedScreen.setFlag( 0x400, false );

                   return;
                }

                showQuitConfirm( );

                return;

            case 6:

                soundEnabled = true;
                ( (Frame)null ).getItems( )[ ( (Frame)null ).getFrame( ) ] = null;
                ( (ActionListener)menuWidget ).onItemEvent( null, 6 );
                mode = 11;
                saveGame( );

                if( !( currentScreen instanceof DialogScene ) )
                {
                    if( pausedScreen == null )
                    {
                        playClickSound();
                    }
                }

               return;

            case 7:

                if( pausedScreen == null )
                {
                    releaseScreens();
                }
                else
                {
                    menuWidget.kill( );
                }
                changeMode( (byte)8 );

                return;

            case 8:

                // Toggles sound. Turning it on raises the volume to at least 10, so the label
                // never reads "volume: 0".
                if( soundEnabled )
                {
                    ( (MenuList)menuWidget ).setItemText( 8, null,
                        getText( "M_SOUND_IS_OFF", "sound is off" ) );
                    soundEnabled = false;
                    sound.stopAll( );
                }
                else
                {
                    if( volume < 10 )
                    {
                        volume = 10;
                    }


                    ( (MenuList)menuWidget ).setItemText( 8, null,
                        getText( "M_VOLUME", "volume" ) + ": "
                            + ( volume / 10 ) );
                    soundEnabled = true;

                    if( pausedScreen == null )
                    {
                        playClickSound();
                    }
                }

                saveGame( );
                mode = 11;

                return;

            case 9:
                releaseScreens( );
                changeMode( (byte)13 );

                return;
                
            // Shows the quit dialog but switches to mode 17, so "yes" opens platformUrl before
            // exiting.
            case 10:
                showQuitConfirm( );
                mode = 17;

                return;
        }
    }

    /**
     * Rebuilds the menu list. "New game" appears only with no paused game, and "continue" and
     * "exit" always appear. "Instructions" needs instructionsEnabled or no paused game, and
     * "about" additionally needs aboutEnabled. The ids 0, 1, 2, 7 and 5 are the option numbers
     * performAction switches on.
     */
    private void buildMainMenu()
    {
        createMenu();
        Frame[] iconSet = getOptionIcons();
        MenuList menuList = (MenuList)menuWidget;

        if (pausedScreen == null)
        {
            menuList.addItem(getText("M_NEW_GAME", "new game"), iconSet[0], 0);
        }

        menuList.addItem(getText("M_CONTINUE_GAME", "continue game"), iconSet[1], 1);

        if (instructionsEnabled || pausedScreen == null)
        {
            menuList.addItem(getText("M_INSTRUCTIONS", "instructions"), iconSet[2], 2);
        }

        if (aboutEnabled && (instructionsEnabled || pausedScreen == null))
        {
            menuList.addItem(getText("M_ABOUT_GAME", "about game"), iconSet[4], 7);
        }

        menuList.addItem(getText("M_EXIT_GAME", "exit game"), iconSet[5], 5);

        // A remembered selection above 0 is restored; 0 and -1 leave the list's own default.
        if (lastSelection > 0)
        {
            menuList.select(lastSelection);
        }

        menuList.position[0] = Env.width / 2;
        menuList.align(2, menuTop);
        menuList.setMargin(2);
        mode = 11;
        add(menuWidget);
    }

    /**
     * Builds the icon array once, filling it with iconCount empty Frames; if the image call throws
     * first, the entries stay null. buildMainMenu reads indices 0, 1, 2, 4 and 5.
     */
    private Frame[] getOptionIcons()
    {
        if( optionIcons == null )
        {
            optionIcons = new Frame[ iconCount ];

            try
            {
                Env.createImage( "options.png" );

                for( int iconIndex = 0; iconIndex < iconCount; iconIndex++ )
                {
                    optionIcons[ iconIndex ] = new Frame( );
                }
            }
            catch( Exception e )
            {
                e.printStackTrace( );
            }
        }

        return optionIcons;
    }

    /**
     * Reads pairs of modified-UTF strings from /properties.txt into the table. A key ending in
     * "ML" loses its last three characters, so "M_QUIT_ML" is stored as "M_QUIT". A missing
     * resource or a truncated stream ends in the catch.
     */
    private void loadProperties()
    {
        DataInputStream propertyStream = new DataInputStream(
            Env.instance.getClass( ).getResourceAsStream( "/properties.txt" ) );

        try
        {
            while( true )
            {
                String key = propertyStream.readUTF( );

                // An empty key marks the end of the table.
                if( key.length( ) == 0 )
                {
                    propertyStream.close( );
                    propertiesLoaded = true;

                    return;
                }

                if( key.endsWith( "ML" ) )
                {
                    key = key.substring( 0, key.length( ) - 3 );
                }

                String value = propertyStream.readUTF( );
                properties.put( key, value );
            }
        }
        catch( Exception e )
        {
            propertiesLoaded = true;

            return;
        }
    }

    /**
     * Falls back when the key is missing or maps to an empty string.
     */
    public final String getText( String key, String fallback )
    {
        String value = lookupProperty( key, true );

        if( value != null && value.length( ) > 0 )
        {
            return value;
        }

        return fallback;
    }

    /**
     * Missing keys give null once the table has loaded; the page loop in changeMode relies on that
     * to stop.
     */
    public final String getProperty( String key )
    {
        return lookupProperty( key, true );
    }

    /**
     * The first call creates the table, loads it and calls itself again, now with a non-null
     * table. If a key is missing while loading has not finished, the file is read again, and a key
     * still missing is cached as "".
     */
    private String lookupProperty( String key, boolean loadMissing )
    {
        if( properties == null )
        {
            properties = new Hashtable( );
            loadProperties( );

            return lookupProperty( key, loadMissing );
        }

        String value = (String)properties.get( key );

        if( value == null && !propertiesLoaded )
        {
            loadProperties( );
            String reloaded = (String)properties.get( key );

            if( reloaded != null )
            {
                return reloaded;
            }

            properties.put( key, "" );

            return "";
        }

        return value;
    }

    public final GameContext createContext()
    {
        return new GameContext( this );
    }

    /**
     * The returned scene is cast to Scene for starting, continuing, pausing and key input.
     */
    public abstract Scene createInitialScreen();

    /**
     * Used both as the prefix of the text page properties and as the name of the record store for
     * game data.
     */
    public abstract String getSaveKey();

    /**
     * Only raises the stored value: with 3 stored, 2 returns false and 5 stores 5, saves and
     * returns true. processPending passes 0, which never raises a non-negative value.
     */
    public final boolean advanceProgress( int value )
    {
        if( progressValues[ currentSlot ] >= value )
        {
            return false;
        }

        progressValues[ currentSlot ] = value;
        saveGame( );

        return true;
    }

    /**
     * Writes the settings record in the order initialize reads it: progress int, sound flag,
     * volume int, flags short. Every existing record is deleted before the new one is added. Any
     * failure closes the store and returns false.
     */
    private boolean saveGame()
    {
        RecordStore saveStore = null;

        try
        {
            saveStore = RecordStore.openRecordStore( "save_game", true );
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream( );
            DataOutputStream dataStream = new DataOutputStream( byteStream );

            for( int valueIndex = 0; valueIndex < 1; valueIndex++ )
            {
                dataStream.writeInt( progressValues[ 0 ] );
            }

            dataStream.writeBoolean( soundEnabled );
            dataStream.writeInt( volume );
            dataStream.writeShort( saveFlags );
            dataStream.close( );
            byte[] storedData = byteStream.toByteArray( );

            // Only a single record is kept in the store.
            RecordEnumeration recordEnum = saveStore.enumerateRecords( null,
                null, false );

            while( recordEnum.hasNextElement( ) )
            {
                saveStore.deleteRecord( recordEnum.nextRecordId( ) );
            }

            saveStore.addRecord( storedData, 0, storedData.length );
            byteStream.close( );
            saveStore.closeRecordStore( );
            saveStore = null;

            return true;
        }
        catch( Exception exception )
        {
            if( saveStore != null )
            {
                try
                {
                    saveStore.closeRecordStore( );
                }
                catch( Exception closeException )
                {
                }
            }

            return false;
        }
    }

    /**
     * Plays the click at the index taken from valueMap, which is -1 when no mapping exists.
     */
    private static void playClickSound()
    {
        sound.play( clickIndex, 1 );
    }

    /**
     * Same as the five-argument version with no padding.
     */
    public static Sprite createDialog( Container parent, String text,
        short id, int lifetime )
    {
        return createDialog( parent, text, id, lifetime, null );
    }

    /**
     * Builds a boxed text dialog centred on the screen, not on the parent. Text wraps at 7/8 of
     * the parent width in integer steps, so 240 gives 240 / 8 * 7 = 210. The box top is kept at 6
     * or below it, with a light outline and a border-coloured frame 1 px outside. A lifetime is
     * set only when it is positive.
     */
    public static Sprite createDialog( Container parent, String text,
        short id, int lifetime, int padding[] )
    {
        int textWidth = parent.getBounds( )[ 2 ] / 8 * 7;
        // The padding argument is not used; dialogs always get the default padding.
        int boxPadding[] = null;
        Container dialog = new Container( );
        Alignment layout = new Alignment( -1, 3, 26, textWidth );
        // Relies on gameFont having been loaded.
        RectShape textBox = new TextLabel( gameFont, layout, text,
            boxPadding == null ? new int[] { 4, 4, 4, 4 } : boxPadding );
        textBox.setColor( accentColor );
        dialog.addChild( new Sprite( new Frame( textBox ) ) );
        dialog.position[ 0 ] = Env.width / 2;
        dialog.position[ 1 ] = Env.height / 2;

        if( dialog.getBounds( )[ 1 ] < 6 )
        {
            dialog.setTop( 6 );
        }

        int textBounds[] = textBox.bounds;
        RectShape inner = new RectShape( textBounds[ 0 ], textBounds[ 1 ],
            textBounds[ 2 ], textBounds[ 3 ] );
        inner.filled = false;
        inner.setColor( lightColor );
        dialog.addChild( new Sprite( new Frame( inner ) ) );
        RectShape outer = new RectShape( textBounds[ 0 ] - 1,
            textBounds[ 1 ] - 1, textBounds[ 2 ] + 2, textBounds[ 3 ] + 2 );
        outer.filled = false;
        outer.setColor( Env.borderColor );
        dialog.addChild( new Sprite( new Frame( outer ) ) );

        if( lifetime > 0 )
        {
            dialog.setLifetime( (short)lifetime );
        }

        dialog.lifetimes[ 2 ] = id;

        // A parent that listens for item events becomes the dialog's manager.
        if( parent instanceof ActionListener )
        {
            dialog.manager = (ActionListener)parent;
        }

        parent.addChild( dialog );

        return dialog;
    }

    /**
     * On failure the stack trace is printed and gameFont stays null, so getGameFont tries again on
     * its next call.
     */
    private static void loadGameFont()
    {
        try
        {
            gameFont = new BitmapFont( "/TeachersPetBold8px.gfnt" );
        }
        catch( Exception e )
        {
            e.printStackTrace( );
        }
    }

    /**
     * Overwrites record 1 of the game store with a single zero byte, creating the store if needed;
     * every error is swallowed.
     */
    public final void clearSavedGame()
    {
        try
        {
            RecordStore dataStore = RecordStore.openRecordStore( getSaveKey( ),
                true );

            try
            {
                dataStore.setRecord( 1, new byte[ 1 ], 0, 1 );
            }
            finally
            {
                dataStore.closeRecordStore( );
            }
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Replaces record 1, or adds the data when record 1 does not exist; in a new store, RMS gives
     * the first record id 1. Other record store errors go to the caller.
     */
    public final void writeSaveData( byte data[] ) throws RecordStoreException
    {
        RecordStore dataStore = RecordStore.openRecordStore( getSaveKey( ),
            true );

        try
        {
            dataStore.setRecord( 1, data, 0, data.length );
        }
        catch( InvalidRecordIDException e )
        {
            dataStore.addRecord( data, 0, data.length );
        }

        dataStore.closeRecordStore( );
    }

    /**
     * Reads record 1 into memory and closes the store before returning, so the caller only has the
     * stream to close. A missing store throws, because it is opened without being created.
     */
    public final DataInputStream openSaveData() throws RecordStoreException
    {
        RecordStore dataStore = RecordStore.openRecordStore( getSaveKey( ),
            false );
        byte record[];

        try
        {
            record = dataStore.getRecord( 1 );
        }
        finally
        {
            dataStore.closeRecordStore( );
        }

        return new DataInputStream( new ByteArrayInputStream( record ) );
    }
}
