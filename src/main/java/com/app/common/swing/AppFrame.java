/*
 * Provides the abstract main window of a configuration-driven Swing client. initialize loads an
 * INI-style document from configPath and uses it to set up logging, an optional splash screen,
 * server paths and the window geometry. It then builds the menu, toolbar, panel and panel-cache
 * managers in initModules and calls the subclass's layoutContent. Next it wraps the content pane
 * in a scroll pane, keeping the inner pane reachable through the overridden getContentPane, and
 * attempts a login. The on-load action runs and initialized is set only when that login succeeds;
 * public fields hold session state shared with the handlers and panels that receive this frame.
 */
package com.app.common.swing;

import com.prisator.BaseForm;
import com.prisator.ConfigAction;
import com.prisator.IniDocumentLoader;
import com.prisator.IniFile;
import com.prisator.InputFormActionListener;
import com.prisator.MenuActionHandler;
import com.prisator.MenuManager;
import com.prisator.PanelCache;
import com.prisator.PanelManager;
import com.prisator.StringUtils;
import com.prisator.ToolBarManager;
import com.rj.common.io.PathUtils;
import com.rj.common.logger.LogConfigurator;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Subclasses supply layoutContent, which initialize calls after the managers exist and before the
 * content pane is wrapped in a scroll pane.
 */
public abstract class AppFrame extends JFrame
{
	/**
	 * Must be set, by the one-argument constructor or directly, before initialize loads the
	 * configuration from it.
	 */
	public String configPath;
	public Document config;
	public XmlElement configElement;
	public String rootDir = null;
	/**
	 * Named after the LogName setting and handed to the handlers and managers, so it stays null
	 * until initialize runs.
	 */
	public Logger logger;
	String logName = null;
	LogConfigurator logConfigurator;
	public String frameName = null;
	public String frameSubTitle = null;
	public String frameHeader = null;
	public String frameFooter = null;
	
	SplashScreen splash = null;
	String splashImage = null;
	
	public String serverUrl = null;
	public String servletPath = null;
	public String applicationServletPath = null;
	public String dbSchedulerServletPath = null;
	/**
	 * Action command fired through menuActionHandler after a successful login; it comes from the
	 * initialize argument or else the OnLoadMenuOptionAction setting.
	 */
	public String onLoadAction = null;
	public MenuManager menuManager = null;
	public ToolBarManager toolBarManager = null;
	public PanelManager panelManager = null;
	public PanelCache panelCache = null;
	public String currentPage = null;
	public String previousPage = null;
	public String nextPage = null;
	
	public String iniFilePath = null;
	public IniFile iniFile = null;
	public String topMenuName = null;
	
	public String stateColorMappingFile = null;

	Boolean showSplash = null;
	String iconFileName = null;
	
	/**
	 * Text of the server's login reply after the Role= prefix; a change of role rebuilds the
	 * managers.
	 */
	public String role = null;
	public Boolean loggedIn = false;
	/**
	 * Stays true until authenticate has run once; while it is true, request errors and rejected
	 * logins are not shown in dialogs.
	 */
	public Boolean firstAttempt = true;
	public ArrayList<ArrayList<String>> tableRows = new ArrayList<ArrayList<String>>();
	public HashMap<String, String> parameters = new HashMap<String, String>();
	public HashMap<String, String> formValues = null;
	public Integer selectedId = null;
	public MenuActionHandler menuActionHandler = null;
	public InputFormActionListener inputFormListener = null;
	public ConfigAction configAction = null;
	public ArrayList<String> history = new ArrayList<String>();
	public Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	public Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Used as the size, preferred size and minimum size at startup, and refreshed by
	 * updateSavedSize while the frame is not maximized.
	 */
	public Dimension savedSize= new Dimension();
	public IniFile connectionIniFile = null;
	public DbConnectionConfig connectionConfig = null;
	
	public Boolean initialized = false;
	public String encryptionKey;
	
	public String activeTreePanel = null;
	public BackgroundTask runningTask = null;
	public String currentItemName = null;
	public String popupTooltip = null;
	public String popupText = null;
	public String recordId = null;
	public ArrayList<ArrayList<String>> resultRows = null;
	public Integer resultRowIndex = null;
	public Boolean reloadFlag = false;
	
    public JScrollBar horizontalScrollBar = new JScrollBar
    	(JScrollBar.HORIZONTAL, 30, 20, 0, 300);
    public JScrollBar verticalScrollBar = new JScrollBar
    	(JScrollBar.VERTICAL, 30, 40, 0, 300);
    JScrollPane contentScrollPane = new JScrollPane();
    /**
     * Holds the pane JFrame created before it is wrapped in contentScrollPane; once it is set,
     * getContentPane returns it so callers keep adding to the inner pane.
     */
    Container originalContentPane = null;
    
    public JSplitPane splitPane = null;
    
    public JDialog dialog = null;
    
	public AppFrame()
	{
		super();
	}

	public AppFrame(String strConfigPath)
	{
		super();
		configPath = strConfigPath;
	}

	/**
	 * Passes null for the on-load action and the top menu name, so both are read from the
	 * configuration.
	 */
	public void initialize(MenuActionHandler inMenuActionHandler, InputFormActionListener
			inInputFormListener, ConfigAction inConfigAction) throws InterruptedException
	{
		initialize(null, null, inMenuActionHandler, inInputFormListener, inConfigAction);
	}
	
	public void initialize(String strOnLoadAction, String strTopMenuName,
		MenuActionHandler inMenuActionHandler, InputFormActionListener
		inInputFormListener, ConfigAction inConfigAction) throws InterruptedException
	{
		configAction = inConfigAction;
		menuActionHandler = inMenuActionHandler;
		inputFormListener = inInputFormListener;
	    // Loading must come first, because every later step reads its settings from this document.
	    config = IniDocumentLoader.loadIniDocument(configPath);
	    logName = config.getValue("LogName", "gui.log");
	    // The logging settings live in a config element named after the log name itself, e.g.
	    // LogName=gui.log reads the gui.log element.
	    Document logConfigDoc = config.findElements(logName).get(0).toDocument(config);
    	
    	String strVerboseLevel = config.getValue("Verbose", "FINEST");
    	
		// The configurator instance is not stored; only its construction from logConfigDoc is
		// needed before the logger is fetched.
		new LogConfigurator(logConfigDoc);
		
		//get a logger instance using the configured log name
		logger = Logger.getLogger(logName);
		
		// The level comes from Verbose and defaults to FINEST; the handlers receive the logger
		// only after its level is set.
		LogConfigurator.setLevelRecursive(logger, strVerboseLevel);
		menuActionHandler.setLogger(logger);
		inputFormListener.setLogger(logger);
	    
    	splashImage = config.getValue("SplashImage", (String)null);
        showSplash = config.getBoolean("ShowSplash", true);
        // The splash appears only when ShowSplash is true, which is the default, and a SplashImage
        // path is given.
        if ((showSplash) && (splashImage != null))
        {
        	splash = new SplashScreen(splashImage);
        	splash.show();
        }
        
        iniFilePath = config.getValue("IniFile", (String)null);
        iniFile = new IniFile(iniFilePath);
        
		rootDir =  config.getValue("RootDir");
		// The icon defaults to resource/lamp.gif under RootDir.
		iconFileName = config.getValue("IconFileName", PathUtils.normalizePath(rootDir +
				"/resource/lamp.gif"));
		frameName = config.getValue("FrameName", "Acme Suite GUI");
		
		// An explicit argument overrides the configured on-load action; the top menu name below
		// follows the same precedence.
		if (strOnLoadAction != null)
			onLoadAction = strOnLoadAction;
		else
			onLoadAction = config.getValue("OnLoadMenuOptionAction", (String)null);
			
		encryptionKey = config.getValue("EncryptionKey", "0123456789abcdef");
		
		// Connection settings are optional. Without ConnectionInfoPath, connectionConfig stays
		// null, so login never authenticates silently and always lays out the login form.
		String connectionInfoPath = config.getValue("ConnectionInfoPath", (String)null);
		if (connectionInfoPath != null)
		{
			connectionIniFile = new IniFile(connectionInfoPath);
			connectionConfig = new DbConnectionConfig(connectionIniFile);
		}
		
        servletPath = config.getValue("ServletPath", (String)null);
        applicationServletPath = config.getValue("ApplicationServletPath", (String)null);
        dbSchedulerServletPath = config.getValue("DbSchedulerServletPath", (String)null);
        
		if (strTopMenuName != null)
			topMenuName = strTopMenuName;
		else
			topMenuName = config.getValue("TopMenuName", "TopMenu");
		
        stateColorMappingFile = config.getValue("strStateColorMappingFileName",
        		(String)null);
        
	    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    
        UIManager.put("Button.focus",new ColorUIResource(Color.black));
        setLayout(new GridBagLayout());
        
        addComponentListener(new WindowResizeListener(this));
        
        //*** This enables getRootPane to receive auto scroll event/messages
        getRootPane().setAutoscrolls(true);
	    
        //*** Setting minimum size of the frame, centered on screen
        Integer minWidth = config.getInt("GUIMinimumWidth", -1);
      	Integer minHeight = config.getInt("GUIMinimumHight", -1);
        Dimension dimension = null;

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Integer x = 0, y = 0;
        
        // A fixed size is centred, e.g. 800x600 on a 1920x1080 screen gives x=560 and y=240.
        if ((minHeight != -1) && (minWidth != -1))
        {
        	dimension = new Dimension(minWidth, minHeight);
			x = ((int)d.getWidth() - minWidth) / 2;
            y = ((int)d.getHeight() - minHeight) / 2;
        }
        else
        {
			// Offsetting a two-thirds window by one sixth from the top-left centres it, e.g.
			// 1920x1080 gives 1280x720 at 320,180.
			int w = 2 * d.width / 3;
			int h = 2 * d.height / 3;
			x = d.width / 6;
			y = d.height / 6;
			dimension = new Dimension(w, h);
        }
		savedSize.setSize(dimension);
		setSize(savedSize);
		setPreferredSize(savedSize);
		// Using the startup size as the minimum stops the user from shrinking the window below it.
		setMinimumSize(savedSize);
		setLocation(x, y);
		
		// The managers are created before layoutContent so they are available to the subclass
		// layout.
		initModules();
		layoutContent();
		
		if ((showSplash) && (splash != null))
		{
			// Keeps the splash on screen for another two seconds before closing it.
			Thread.sleep (2000);
			splash.close();
		}
		
		getContentPane().setBackground(new Color(238, 238, 238));
		// The wrap happens after layoutContent, so the laid-out pane becomes the view of the
		// scroll pane.
		contentScrollPane = new JScrollPane(getContentPane());
		//keep the original content pane, returned by getContentPane()
		originalContentPane = getContentPane();
		setContentPane(contentScrollPane);

        horizontalScrollBar.setUnitIncrement(2);
        horizontalScrollBar.setBlockIncrement(1);

        setIconImage(new ImageIcon(iconFileName).getImage());
		setTitle(frameName);
		// With force set, login tries a silent login with the stored credentials. When that fails,
		// loggedIn stays false and the on-load action, setVisible and initialized are all skipped
		// here.
		login(true);

		if (loggedIn)
		{
			runOnLoadAction();
			setVisible(true);
			initialized = true;
		}
	}
	
	/**
	 * Creates all four managers from the current config and logger. authenticate calls it again
	 * when the role changes, which replaces the managers and the menu bar.
	 */
	public void initModules()
	{
		menuManager = new MenuManager(this, menuActionHandler, config,
				logger);
		
		//Assigning menubar to this JFrame
		setJMenuBar(menuManager.getRootMenu(topMenuName).menuBar);
		
		toolBarManager = new ToolBarManager(this, menuActionHandler, config,
				logger);
		panelManager = new PanelManager(this, inputFormListener, config,
				logger);
		panelCache = new PanelCache(this, configAction, config, logger);
	}
	
	/**
	 * Fires the on-load action as an ActionEvent from this frame with id 0, then shows the window
	 * whether or not an action is configured.
	 */
	public void runOnLoadAction()
	{
		if (onLoadAction != null)
		{
			ActionEvent event = new ActionEvent(this,
					0, onLoadAction);

        	menuActionHandler.actionPerformed(event);
		}

		//  making window visible
		setVisible(true);
	}
	
	/**
	 * Logs in silently only when force is set and connectionConfig has a user, a URL and a
	 * password. In every other case, including a failed authenticate, it lays out the Login panel,
	 * prefilled with the stored user name and URL when connection settings exist.
	 */
	public void login(Boolean force)
	{
		Boolean doLogin = false;
		
		if (force && (connectionConfig != null) && (connectionConfig.user != null) &&
				(connectionConfig.url != null) && (connectionConfig.password != null))
		{
			serverUrl = connectionConfig.url;
			doLogin = authenticate();
		}
		
		if (doLogin)
		{
			loggedIn = true;
		}
		else 
		{
			BaseForm panel = panelManager.getPanel("Login");
			currentPage = "Login";
			if (connectionConfig != null)
			{
				String userName = connectionConfig.user;
				FormFieldUtils.writeFieldValue(panel.queryPanel.fieldsByName.get("strUserName"), userName);
				FormFieldUtils.writeFieldValue(panel.queryPanel.fieldsByName.get("strURL"), 
						connectionConfig.url);
			}
			panel.layoutForm(this);
		}
	}
    
    /**
     * Posts a Login command with the stored user and password to the connection URL plus
     * servletPath. It returns true only when the reply's Result starts with Role=; for example,
     * Role=admin sets role to admin.
     */
    public Boolean authenticate()
    {
        Boolean returnValue  = false;
        String xml =
            "<Root>" +
            "\t<strCommand>Login</strCommand>" +
            "\t<strData>" +
            "\t\t<Data>" +
            "\t\t\t<User>" + StringUtils.escapeXml(connectionConfig.user) + "</User>" +
            "\t\t\t<Password>" + StringUtils.escapeXml(connectionConfig.password) + "</Password>" + 
            "\t\t</Data>" +
            "\t</strData>" +
            "</Root>";
        
        // Dialogs for errors are suppressed on the first attempt only.
        Document returnXml = SwingHTTPUtilities.sendRequest(this, connectionConfig.url + 
        		servletPath, xml, logger, (!firstAttempt));
        
        if (returnXml != null)
        {
        	String role = returnXml.getValue("Result", null);
        	if ((role != null) && (role.indexOf("Role=") == 0))
        	{
        		returnValue = true;
        		String newRole = role.substring("Role=".length());
        		// The managers are rebuilt only when the role is new or differs ignoring case, so
        		// repeat logins with the same role keep the current menus.
        		if ((this.role == null) || (this.role.compareToIgnoreCase(newRole) != 0))
        		{
        			this.role = newRole;
            		initModules();
        		}
        	}
        	else if (!loggedIn && !firstAttempt) // if result is not as expected
        	{
        		//then show the message recieved
        		JOptionPane.showMessageDialog(getContentPane(), role,
            		"Login",JOptionPane.INFORMATION_MESSAGE);
        	}
        }
        
        //firstAttempt is true only for the first authentication attempt
        firstAttempt = false;

        return returnValue;
    }
	
	/**
	 * Builds the frame's components; it is called once from initialize, between initModules and
	 * the scroll-pane wrap.
	 */
	public abstract void layoutContent();
	
	public void clearContent()
	{
		Container pane = this.getContentPane();
		pane.removeAll();
	}
	
	/**
	 * A null name falls back to the toolbar manager's default. An empty name, or #NONE# compared
	 * ignoring case, shows no toolbar.
	 */
	public void showToolBar(String toolBarName)
	{
		if (toolBarName == null) //show default toolbar
			toolBarName = toolBarManager.defaultToolBar;
		if ((toolBarName != null) && (toolBarName.length() > 0) &&
				(toolBarName.compareToIgnoreCase("#NONE#") != 0))
		{
        	toolBarManager.showToolBar(toolBarName);
		}
	}
	
	/**
	 * Returns the pane saved before the wrap, so callers add components inside the scroll pane
	 * rather than replacing it. Before the wrap, it falls back to JFrame's own pane.
	 */
	@Override
	public Container getContentPane()
	{
		Container targetContainer = originalContentPane;
		if (targetContainer == null)
			targetContainer = super.getContentPane();
		return targetContainer;
	}

	/**
	 * Empties the inner content pane and sizes it to half the screen before repainting.
	 */
	public void  resetContent()
	{
		clearContent();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        getContentPane().setSize(new Dimension((d.width / 2),
                (d.height / 2)));
        repaint();
		setVisible(true);
	}
	
	/**
	 * Records the current size only while the frame is not maximized, so savedSize keeps the last
	 * normal size.
	 */
	public void updateSavedSize()
	{
		if (getExtendedState() != JFrame.MAXIMIZED_BOTH)
		{
			repaint();
			savedSize = this.getSize();
		}
		else
			repaint();

	}
}
