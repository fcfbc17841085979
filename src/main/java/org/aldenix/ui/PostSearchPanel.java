/*
 * Swing panel for building, running, saving and reloading searches over the posts of the selected
 * group. A split pane holds a saved-query table on the left and a scrollable search form on the
 * right. buildSearchPane rebuilds the form whenever the group or template changes, adding rows for
 * each boolean, number, double, string and reference field the template names. buildQuery reads
 * the form into a SearchQuery, and doSearchPosts runs it against the core database and loads the
 * results into the shared PostTableModel; updateFromSelectedQuery goes the other way and fills the
 * form from a saved query. The selected network, template, references and last sort key live in
 * fields that outlast each rebuild, and searches are refused until setSelectedNetwork has supplied
 * a group.
 */
package org.aldenix.ui;

import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.DataBaseLuceneIndexer;
import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.utilities.BBytes;

/**
 * Serves as the network-selection target through setSelectedNetwork. As a RowSorterListener,
 * sorterChanged records the first sort key of any sorter this panel listens to, so that later
 * searches ask the database for the same order instead of sorting only the loaded rows.
 */
public class PostSearchPanel extends JPanel implements NetworkSelectInterface,RowSorterListener {
	private static final long serialVersionUID = 1L;
	
	
	private JTextField textQueryName;
	private JLabel lblGeneralSearch;
	private JTextField textGeneral;
	private JCheckBox chckbxUseGeneral;
	private JTextField textFileName;
	private JCheckBox chckbxUseFileName;
	private JCheckBox chckbxOnlyFindLocalFiles;
	private JTextField textSubject;
	private JCheckBox chckbxUseSubject;
	private JTextField textComment;
	private JCheckBox chckbxUseComment;
	private JTextField textMinRank;
	private JCheckBox chckbxUseMinRank;
	/**
	 * Ten slots indexed by the template's boolean field number; a slot stays null when the current
	 * template defines no such field, which is why every reader checks for null first.
	 */
	private JCheckBox chckbxBool[];
	private JLabel lblPrimaryReference;
	private JLabel lblRefName[];
	/**
	 * Digest that restricts a search to one file reference. It is set by searchPrimaryPost,
	 * setPrimaryReference or a loaded query, cleared by the Clear button, and not reset by
	 * buildSearchPane.
	 */
	private BBytes PrimaryReference;
	/**
	 * Three reference slots matching the template's ref fields. buildSearchPane allocates a fresh
	 * array, so any references chosen earlier are dropped on every rebuild.
	 */
	private BBytes FileReferences[];
	private JCheckBox chckbxRemoveRef[];
	private JCheckBox chckbxAddRef[];
	private JLabel lblNumLessThan[];
	private JTextField txtNumLessThan[];
	private JCheckBox chckbxNumLessThan[];
	private JLabel lblNumGreaterThan[];
	private JTextField txtNumGreaterThan[];
	private JCheckBox chckbxNumGreaterThan[];
	private JLabel lblDoubleLessThan[];
	private JTextField txtDoubleLessThan[];
	private JCheckBox chckbxDoubleLessThan[];
	private JLabel lblDoubleGreaterThan[];
	private JTextField txtDoubleGreaterThan[];
	private JCheckBox chckbxDoubleGreaterThan[];
	private JLabel lblString[];
	private JTextField textString[];
	private JCheckBox chckbxUseString[];
	private JLabel lblReference[];

	private JSplitPane mainSplitPane;
	private JScrollPane mainScroll;
	private Main Mn;
	private JLabel lblGroupSel;
	private JTable table;
	private QueryTableModel QueryTableModel;
	private TemplateTableModel TemplateTableModel;
	private NetworkAuthTableModel NetworkAuthTableModel;
	private NewPostDialog NewPostDialog;
	/**
	 * Post that carries the active template, found by doTempSearch or by a loaded query;
	 * buildQuery takes the template digest and network id from it.
	 */
	private LocalPost SelectedTempPost;
	/**
	 * Template message from SelectedTempPost. While it is null, buildQuery returns null, so
	 * searching and saving do nothing.
	 */
	private PostTemplate SelectedTemp;
	private LocalNetwork SelectedNetwork;
	private LocalPost SelectedPost;
	private SearchQuery SelectedQuery;
	private JButton btnSearch;
	private PostTableModel PostTableModel;
	private JLabel lblMaxResults;
	private JTextField textMaxResults;
	private JLabel lblFileReference;
	private JButton btnClear;
	private JLabel lblFromDate;
	private JCheckBox chckbxUseFromDate;
	private JDateChooser FromDate;
	private JLabel lblToDate;
	private JCheckBox chckbxUseToDate;
	private JDateChooser ToDate;
	private JTextField textDaysBackwards;
	private JCheckBox chckbxUseDaysBackwards;
	private JCheckBox chckbxHideOpened;
	/**
	 * SortClicked, SortColumn and SortAsc are written only by sorterChanged. Until the first sort
	 * event, doSearchPosts keeps whatever ordering SearchQuery defaults to.
	 */
	private boolean SortClicked;
	private int SortColumn;
	private boolean SortAsc;

	/**
	 * Create the panel.
	 */
	public PostSearchPanel(Main m,PostPanel pp,PostTableModel tm) {
		Mn = m;
		PostTableModel = tm;
		SortClicked = false;
		// The table models must exist before the query table below is built on QueryTableModel.
		QueryTableModel = new QueryTableModel(Mn);
		TemplateTableModel = new TemplateTableModel(Mn);
		NetworkAuthTableModel = new NetworkAuthTableModel(Mn.getCoreDB());
		NetworkAuthTableModel.setSimple(true);
		
		setLayout(new BorderLayout(0, 0));
		
		// The dialog gets this panel so that it can call back into it, for example through
		// setPostReference.
		NewPostDialog = new NewPostDialog(Mn,this);
		mainSplitPane = new JSplitPane();
		add(mainSplitPane, BorderLayout.CENTER);
		
		JScrollPane scrollPane = new JScrollPane();
		// The tiny preferred size leaves the width of the query list to the divider location set
		// further down.
		scrollPane.setPreferredSize(new Dimension(100, 2));
		mainSplitPane.setLeftComponent(scrollPane);
		JPopupMenu querymenu=new JPopupMenu();
		
		
		
		JMenuItem usequery=new JMenuItem("Select Query");
		querymenu.add(usequery);
		usequery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				doLoadQuery();
						
			}
		});
		
		JMenuItem delquery=new JMenuItem("Delete Query");
		querymenu.add(delquery);
		delquery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				doDeleteQuery();
				
			}
		});
		
		// The auto-created row sorter means view rows and model rows can differ, so doLoadQuery
		// and doDeleteQuery convert the index before use.
		table = new JTable(QueryTableModel);
		table.setComponentPopupMenu(querymenu);
		table.setAutoCreateRowSorter(true);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setFillsViewportHeight(true);
		scrollPane.setViewportView(table);
		// Every selection change, not just the popup item, loads the chosen query and so rebuilds
		// and overwrites the form.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				doLoadQuery();
				
			}
		});
		mainScroll = new JScrollPane();
		mainSplitPane.setRightComponent(mainScroll);
		mainSplitPane.setDividerLocation(100);
	
		// This needs mainScroll, created just above, because buildSearchPane installs its panel
		// there. At this point no group or template is selected, so only the fixed rows are built.
		buildSearchPane();
		
	
		
	
	}
	/**
	 * Loads the selected saved query into the form. Without the model-row conversion, a sorted
	 * table would load a different query than the one the user clicked.
	 */
	private void doLoadQuery()
	{
		if(table.getSelectionModel().isSelectionEmpty() == false)
		{
			int r=table.getSelectedRow();
			r=table.convertRowIndexToModel(r);
			SelectedQuery=QueryTableModel.getSearchQuery(r);
			updateFromSelectedQuery();
		}
	}
	/**
	 * Deletes the selected saved query, converting the view row to a model row for the same reason
	 * as doLoadQuery.
	 */
	private void doDeleteQuery()
	{
		if(table.getSelectionModel().isSelectionEmpty() == false)
		{
			int r=table.getSelectedRow();
			r=table.convertRowIndexToModel(r);
			QueryTableModel.deleteSearchQuery(r);
		}
	}
	/**
	 * Finds the newest template post in the selected group by searching template posts sorted by
	 * post number in descending order and taking the first result. When nothing is found, both
	 * template fields keep their earlier values. When the first post's message is not a
	 * PostTemplate, SelectedTempPost changes but SelectedTemp does not.
	 */
	public void doTempSearch()
	{
		if(SelectedNetwork != null)
		{
		SearchQuery sq=new SearchQuery();
		sq.PeerId=SelectedNetwork.getNetwork().getSignature().getPeerIdentifier();
		sq.Network=SelectedNetwork.getNetwork().getSignature().getDigest();
		sq.Template=true;
		sq.SortBy=DataBaseLuceneIndexer.POST_POSTNUM;
		sq.SortReverse=true;
		QueryResultsInterface qr=Mn.getCoreDB().getDBQuery().searchPosts(sq);
		if(qr.size() > 0)
		{
			SelectedTempPost=(LocalPost)qr.get(0);
			if(SelectedTempPost != null)
			{
				if(SelectedTempPost.getPost().getMessage() instanceof PostTemplate)
				{
					SelectedTemp = (PostTemplate)SelectedTempPost.getPost().getMessage();
				}
			}
		}
		}
	}
	/**
	 * Runs the form as a query and replaces the result table's contents. Nothing happens when
	 * buildQuery returns null because no template is selected. After a header sort, the query is
	 * re-ordered by that column; for example, a descending sort gives SortReverse true.
	 */
	public void doSearchPosts()
	{
		SearchQuery sq = buildQuery();
		if(sq != null && Mn != null && PostTableModel != null)
		{
			if(SortClicked)
			{
				sq.SortBy=PostTableModel.getSortKey(SortColumn);
				sq.SortReverse=!SortAsc;
			}
			QueryResultsInterface qr=Mn.getCoreDB().getDBQuery().searchPosts(sq);
			PostTableModel.setPosts(qr);
		}	
	}
	
	/**
	 * Clears the form by rebuilding it, then searches for posts on a single file reference. The
	 * string form of ref must be at least 20 characters long, because the label shows its first
	 * 20.
	 */
	public void searchPrimaryPost(BBytes ref)
	{
		buildSearchPane();
		lblPrimaryReference.setText("("+ref.toString().substring(0, 20)+")");
		PrimaryReference=ref;
		doSearchPosts();
	}
	/**
	 * Keeps a Use box in step with its text field on each key release: the box is ticked when the
	 * text holds any non-whitespace, so "  " clears it and " a " ticks it. Text set from code
	 * fires no key event, which is why updateFromSelectedQuery ticks the boxes itself.
	 */
	private void addKeyListener(final JTextField field,final JCheckBox chk)
	{
		field.addKeyListener(new KeyListener(){

			@Override
			public void keyPressed(KeyEvent arg0) {
				
				
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
				Matcher m=Pattern.compile("\\S+").matcher(field.getText());
				if(m.find())
					chk.setSelected(true);
				else
					chk.setSelected(false);
						
			}

			@Override
			public void keyTyped(KeyEvent arg0) {
				
				
			}
			
		});
	}
	/**
	 * Builds a new form panel and swaps it into the scroll pane, discarding the old components and
	 * everything typed into them. Rows 0 to 10 are fixed, template-driven rows start at row 11,
	 * and the closing rows follow whatever row the template fields end on.
	 */
	private void buildSearchPane()
	{
	
		JPanel panel = new JPanel();
		mainScroll.setViewportView(panel);
		
		panel.setLayout(new MigLayout("", "[][grow][]", "[][][][][][][][][][][][]"));
		
		String grpname="none";
		if(SelectedNetwork != null)
			grpname=SelectedNetwork.getNetwork().getTitleSig();
		
		chckbxHideOpened = new JCheckBox("Hide opened");
		panel.add(chckbxHideOpened, "cell 0 2");
		
		JButton btnNewPost = new JButton("New Post");
		panel.add(btnNewPost, "flowx,cell 1 2,alignx left");
		btnNewPost.addActionListener(
			new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The template may have arrived since the group was selected: look for it again.
				if(SelectedTempPost == null) { doTempSearch(); if(SelectedTemp != null) buildSearchPane(); }
				if(SelectedTempPost != null)
				{	
					if(SelectedNetwork != null)
					{
						// The dialog receives the template post, the current post selection and
						// the group title.
						NewPostDialog.showDialog(SelectedTempPost,SelectedPost , SelectedNetwork.getNetwork().getTitleSig());
		
					}
					else{
						
						JOptionPane.showMessageDialog(panel, "Select a group first.", "Select group", JOptionPane.WARNING_MESSAGE);
					}
				}
				else
				{
					JOptionPane.showMessageDialog(panel, "The post format data was not found yet.\nUpdate both subscriptions and posts a few times.", "No post format", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
	
		final JButton btnUpdatePosts = new JButton("Update Posts");
		panel.add(btnUpdatePosts, "cell 1 2,alignx right");
		btnUpdatePosts.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Mn.getUpdater().updatePostsNow();
				
			}
		});
		
		final JButton btnUpdateSubs = new JButton("Update Subscriptions");
		panel.add(btnUpdateSubs, "cell 1 2,alignx right");
		btnUpdateSubs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Mn.getUpdater().updateSubscriptionsNow();
				
			}
		});
		
		btnSearch = new JButton("Search");
		panel.add(btnSearch, "cell 2 2");

		JLabel lblQueryName = new JLabel("Query name");
		panel.add(lblQueryName, "cell 0 3,alignx trailing");
		
		textQueryName = new JTextField();
		panel.add(textQueryName, "cell 1 3,growx");
		textQueryName.setColumns(10);
		
		
		
		JButton btnSaveQuery = new JButton("Save Query");
		panel.add(btnSaveQuery, "cell 2 3");
		
			
		// Checks the group before the template, because doTempSearch needs a selected network to
		// look anything up.
		btnSearch.addActionListener(
			new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(SelectedNetwork == null)
				{
					
					JOptionPane.showMessageDialog(panel, "No Group is selected.", "No Group", JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The template may have arrived since the group was selected: look for it again.
				if(SelectedTemp == null) { doTempSearch(); if(SelectedTemp != null) buildSearchPane(); }
				if(SelectedTemp == null)
				{
					JOptionPane.showMessageDialog(panel, "The post format data was not found yet.\nUpdate posts and subscriptions a few times.", "No post format", JOptionPane.WARNING_MESSAGE);
					return;
				}
				doSearchPosts();
			}
		});
		btnSaveQuery.addActionListener(
				new ActionListener(){
		
					@Override
					public void actionPerformed(ActionEvent arg0) {
						// buildQuery returns null without a template, so saving then returns
						// silently with no message.
						SearchQuery sq=buildQuery();
						if(sq == null)
						{
							return;
						}
						// A name must contain a non-whitespace character; for example, "  " is
						// refused with a warning.
						Matcher m=Pattern.compile("\\S+").matcher(sq.QueryName);
						if(m.find())
						{
							SelectedQuery=sq;
							QueryTableModel.saveSearchQuery(sq);
						}
						else
						{
							JOptionPane.showMessageDialog(panel, "You must name the query.", "Name Query", JOptionPane.WARNING_MESSAGE);

						}
								
					}
				
				}); 
			lblFileReference = new JLabel("File Reference");
			panel.add(lblFileReference, "cell 0 4,alignx trailing");
		
			lblPrimaryReference = new JLabel("none");
			panel.add(lblPrimaryReference, "cell 1 4");
		
			
			btnClear = new JButton("Clear");
			panel.add(btnClear, "cell 2 4");
			// Clears only the primary reference. The three template references have their own
			// Clear buttons.
			btnClear.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					lblPrimaryReference.setText("none");
					PrimaryReference=null;
				}
			});
		
		lblGeneralSearch = new JLabel("General Search");
		panel.add(lblGeneralSearch, "cell 0 5,alignx trailing");
		
		textGeneral = new JTextField();
		panel.add(textGeneral, "cell 1 5,growx");
		textGeneral.setColumns(10);
		
		chckbxUseGeneral = new JCheckBox("Use");
		panel.add(chckbxUseGeneral, "cell 2 5");
		// Every Use box paired through addKeyListener is ticked or unticked as the user types in
		// its field.
		addKeyListener(textGeneral,chckbxUseGeneral);
		
		JLabel lblFileName = new JLabel("File name");
		panel.add(lblFileName, "cell 0 6,alignx trailing");
		
		textFileName = new JTextField();
		panel.add(textFileName, "cell 1 6,growx");
		textFileName.setColumns(10);
		
		chckbxUseFileName = new JCheckBox("Use");
		panel.add(chckbxUseFileName, "cell 2 6");
		addKeyListener(textFileName,chckbxUseFileName);
		
		JLabel lblSubject = new JLabel("Subject");
		panel.add(lblSubject, "cell 0 7,alignx trailing");
		
		textSubject = new JTextField();
		panel.add(textSubject, "cell 1 7,growx");
		textSubject.setColumns(10);
		
		chckbxUseSubject = new JCheckBox("Use");
		panel.add(chckbxUseSubject, "cell 2 7");
		addKeyListener(textSubject,chckbxUseSubject);
		
		JLabel lblComment = new JLabel("Comment");
		panel.add(lblComment, "cell 0 8,alignx trailing");
		
		textComment = new JTextField();
		panel.add(textComment, "cell 1 8,growx");
		textComment.setColumns(10);
		
		chckbxUseComment = new JCheckBox("Use");
		panel.add(chckbxUseComment, "cell 2 8");
		addKeyListener(textComment,chckbxUseComment);
		
		JLabel lblMinPeerRank = new JLabel("Min Peer Rank");
		panel.add(lblMinPeerRank, "cell 0 9,alignx trailing");
		
		textMinRank = new JTextField();
		panel.add(textMinRank, "cell 1 9,growx");
		textMinRank.setColumns(10);
		
		chckbxUseMinRank = new JCheckBox("Use");
		panel.add(chckbxUseMinRank, "cell 2 9");
		addKeyListener(textMinRank,chckbxUseMinRank);
		
		chckbxOnlyFindLocalFiles = new JCheckBox("Only find posts for files I have");
		panel.add(chckbxOnlyFindLocalFiles, "cell 1 10,growx");
		
		
		JLabel lblGroup = new JLabel("Current Group:");
		
		panel.add(lblGroup, "cell 1 0,alignx left");
		
		lblGroupSel = new JLabel(grpname);
		panel.add(lblGroupSel, "cell 1 0");
		
		lblNumLessThan = new JLabel[10];
		txtNumLessThan = new JTextField[10]; 
		chckbxNumLessThan = new JCheckBox[10]; 
		lblNumGreaterThan = new JLabel[10]; 
		txtNumGreaterThan = new JTextField[10]; 
		chckbxNumGreaterThan = new JCheckBox[10]; 
		lblDoubleLessThan = new JLabel[10];
		txtDoubleLessThan = new JTextField[10]; 
		chckbxDoubleLessThan = new JCheckBox[10]; 
		lblDoubleGreaterThan = new JLabel[10]; 
		txtDoubleGreaterThan = new JTextField[10]; 
		chckbxDoubleGreaterThan = new JCheckBox[10];
		chckbxBool=new JCheckBox[10];
		lblString=new JLabel[8];
		textString=new JTextField[8];
		chckbxUseString=new JCheckBox[8];
		lblRefName=new JLabel[3];
		lblReference=new JLabel[3];
		FileReferences=new BBytes[3];
		chckbxRemoveRef=new JCheckBox[3];
		chckbxAddRef=new JCheckBox[3];
		
		// r is the next free layout row; the template fields below begin at row 11.
		int r=11;
		if(SelectedTemp != null)
		{
			int numinserted=0;
			// Boolean checkboxes go two to a row. Worked example: with bools defined at indexes 0,
			// 2 and 5, the first two share row 11, the third goes on row 12, and the odd count
			// then moves r on to 13.
			for(int c=0;c<10;c++)
			{
				String nv=SelectedTemp.getBool(c);
				if(nv != null)
				{	
					chckbxBool[c]=new JCheckBox(nv);
					panel.add(chckbxBool[c], "cell 1 "+r);
					numinserted++;
					if(numinserted%2 == 0)r++;
				}
			}
			if(numinserted%2 != 0)r++;
			// Each numeric field takes two rows, an upper bound and then a lower bound, each with
			// its own Use box.
			for(int c=0;c<10;c++)
			{
				String nv=SelectedTemp.getNum(c);
				if(nv != null)
				{
					lblNumLessThan[c]= new JLabel(nv+" <");
					panel.add(lblNumLessThan[c], "cell 0 "+r+",alignx trailing");
					
					txtNumLessThan[c]=new JTextField();
					panel.add(txtNumLessThan[c], "flowx,cell 1 "+r+",growx");
					txtNumLessThan[c].setColumns(10);
					JButton btnMax = new JButton("Max");
					panel.add(btnMax, "cell 1 "+r);
					// The anonymous listener needs a final copy of the loop index. At click time
					// it reads the slot from the current arrays.
					final int c2=c;
					btnMax.addActionListener(
						new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent arg0) {
							// Max fills in Long.MAX_VALUE and ticks Use, since setText alone fires
							// no key event.
							txtNumLessThan[c2].setText(Long.toString(Long.MAX_VALUE));
							chckbxNumLessThan[c2].setSelected(true);
							
									
						}
					});
					chckbxNumLessThan[c]=new JCheckBox("Use");
					panel.add(chckbxNumLessThan[c], "cell 2 "+r);
					addKeyListener(txtNumLessThan[c],chckbxNumLessThan[c]);
					
					
					r++;
		
					
					lblNumGreaterThan[c]= new JLabel(nv+" >");
					panel.add(lblNumGreaterThan[c], "cell 0 "+r+",alignx trailing");
					
					txtNumGreaterThan[c]=new JTextField();
					panel.add(txtNumGreaterThan[c], "flowx,cell 1 "+r+",growx");
					txtNumGreaterThan[c].setColumns(10);
					JButton btnMin = new JButton("Min");
					panel.add(btnMin, "cell 1 "+r);
					final int c3=c;
					btnMin.addActionListener(
						new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							txtNumGreaterThan[c3].setText(Long.toString(Long.MIN_VALUE));
							chckbxNumGreaterThan[c3].setSelected(true);
							
						}
						});
					chckbxNumGreaterThan[c]=new JCheckBox("Use");
					panel.add(chckbxNumGreaterThan[c], "cell 2 "+r);
					addKeyListener(txtNumGreaterThan[c],chckbxNumGreaterThan[c]);
					
					r++;
				}
			}
			// Double fields use the same two-row layout as numeric fields.
			for(int c=0;c<10;c++)
			{
				String nv=SelectedTemp.getDouble(c);
				if(nv != null)
				{
					lblDoubleLessThan[c]= new JLabel(nv+" <");
					panel.add(lblDoubleLessThan[c], "cell 0 "+r+",alignx trailing");
					
					txtDoubleLessThan[c]=new JTextField();
					panel.add(txtDoubleLessThan[c], "flowx,cell 1 "+r+",growx");
					txtDoubleLessThan[c].setColumns(10);
					final int c2=c;
					JButton btnMax = new JButton("Max");
					panel.add(btnMax, "cell 1 "+r);
					btnMax.addActionListener(
						new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent arg0) {
							// Long.MAX_VALUE is converted to a double here, so the field shows
							// 9.223372036854776E18.
							txtDoubleLessThan[c2].setText(Double.toString(Long.MAX_VALUE));
							chckbxDoubleLessThan[c2].setSelected(true);
									
						}
					});
					chckbxDoubleLessThan[c]=new JCheckBox("Use");
					panel.add(chckbxDoubleLessThan[c], "cell 2 "+r);
					addKeyListener(txtDoubleLessThan[c],chckbxDoubleLessThan[c]);
					
					r++;
		
					
					lblDoubleGreaterThan[c]= new JLabel(nv+" >");
					panel.add(lblDoubleGreaterThan[c], "cell 0 "+r+",alignx trailing");
					
					txtDoubleGreaterThan[c]=new JTextField();
					panel.add(txtDoubleGreaterThan[c], "flowx,cell 1 "+r+",growx");
					txtDoubleGreaterThan[c].setColumns(10);
					JButton btnMin = new JButton("Min");
					panel.add(btnMin, "cell 1 "+r);
					final int c3=c;
					btnMin.addActionListener(
						new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The Min value appears as -9.223372036854776E18.
							txtDoubleGreaterThan[c3].setText(Double.toString(Long.MIN_VALUE));
							chckbxDoubleGreaterThan[c3].setSelected(true);
							
						}
						});
					chckbxDoubleGreaterThan[c]=new JCheckBox("Use");
					panel.add(chckbxDoubleGreaterThan[c], "cell 2 "+r);
					addKeyListener(txtDoubleGreaterThan[c],chckbxDoubleGreaterThan[c]);
					
					r++;
				}
			}
			for(int c=0;c<8;c++)
			{
				String nv=SelectedTemp.getString(c);
				
				
				if(nv != null)
				{
				
					lblString[c]= new JLabel(nv);
					panel.add(lblString[c], "cell 0 "+r+",alignx trailing");
					
					textString[c]=new JTextField();
	
					panel.add(textString[c], "flowx,cell 1 "+r+",growx");
					textString[c].setColumns(10);
					
					chckbxUseString[c]=new JCheckBox("Use");
					panel.add(chckbxUseString[c], "cell 2 "+r);
					addKeyListener(textString[c],chckbxUseString[c]);		
					r++;
				}
			}
				
			// Each reference field takes three rows: its label with a Clear button, a box to
			// remove marked posts and a box to include them.
			for(int c=0;c<3;c++)
			{
				String nv=SelectedTemp.getRef(c);
				if(nv != null)
				{
					lblRefName[c]= new JLabel(nv+":");
					panel.add(lblRefName[c], "cell 0 "+r+",alignx trailing");
					
					lblReference[c]=new JLabel("none");
					panel.add(lblReference[c], "flowx,cell 1 "+r+",growx");
					// Until setReference or a loaded query fills this slot, the form searches
					// without this reference.
					FileReferences[c]=null;
					JButton clr=new JButton("Clear");
					panel.add(clr, "cell 2 "+r);
					final int c2=c;
					clr.addActionListener(new ActionListener() {
				
						@Override
						public void actionPerformed(ActionEvent arg0) {
							FileReferences[c2]=null;
							lblReference[c2].setText("none");
						}
					});	
					
					 r++;
				
					
					 chckbxRemoveRef[c]=new JCheckBox("Remove posts marked as "+nv);
					panel.add(chckbxRemoveRef[c], "cell 1 "+r);
					r++;
					chckbxAddRef[c]=new JCheckBox("Include posts marked as "+nv);
					panel.add(chckbxAddRef[c], "cell 1 "+r);
					r++;
				}
			}
		}
		lblMaxResults = new JLabel("Max Results");
		panel.add(lblMaxResults, "cell 0 "+r+",alignx trailing");
		
		// The default of 1000 matches the value buildQuery falls back to when this text does not
		// parse.
		textMaxResults = new JTextField("1000");
		panel.add(textMaxResults, "flowx,cell 1 "+r);
		textMaxResults.setColumns(6);
		r++;
		
		lblFromDate = new JLabel("From Date:");
		panel.add(lblFromDate, "cell 0 "+r+",alignx trailing");
		
		FromDate = new JDateChooser();
		panel.add(FromDate, "cell 1 "+r);
		
		chckbxUseFromDate = new JCheckBox("Use From Date");
		panel.add(chckbxUseFromDate, "cell 1 "+r);
		// Any change to the date ticks Use From Date, including a date set from code by
		// updateFromSelectedQuery.
		FromDate.getDateEditor().addPropertyChangeListener(new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent e) {
			    if ("date".equals(e.getPropertyName())) {
			    	chckbxUseFromDate.setSelected(true);
			    }
				
			}});
		r++;
		lblToDate = new JLabel("To Date:");
		panel.add(lblToDate, "cell 0 "+r+",alignx trailing");
		
		ToDate = new JDateChooser();
		panel.add(ToDate, "cell 1 "+r);
		
		chckbxUseToDate = new JCheckBox("Use To Date");
		panel.add(chckbxUseToDate, "cell 1 "+r);
		ToDate.getDateEditor().addPropertyChangeListener(new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent e) {
			    if ("date".equals(e.getPropertyName())) {
			    	chckbxUseToDate.setSelected(true);
			    }
				
			}});
		r++;
		JLabel lbldaysback = new JLabel("Number Days back:");
		panel.add(lbldaysback, "cell 0 "+r+",alignx trailing");
		
		textDaysBackwards = new JTextField();
		panel.add(textDaysBackwards, "cell 1 "+r);
		textDaysBackwards.setColumns(6);
		
		chckbxUseDaysBackwards = new JCheckBox("Use Days Backwards");
		panel.add(chckbxUseDaysBackwards, "cell 1 "+r);
		addKeyListener(textDaysBackwards,chckbxUseDaysBackwards);
	
		// This second Search button does not retry the template lookup the way the top button
		// does.
		JButton search2= new JButton("Search");
		panel.add(search2, "cell 2 2");
		search2.addActionListener(
				new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(SelectedNetwork == null)
					{
						JOptionPane.showMessageDialog(panel, "No Group is selected.", "No Group", JOptionPane.WARNING_MESSAGE);
						return;
					}
					if(SelectedTemp == null)
					{
						JOptionPane.showMessageDialog(panel, "No template is selected.", "No template", JOptionPane.WARNING_MESSAGE);
						return;
					}
					doSearchPosts();
				}
			});
		// Adding search2 again moves it out of cell 2 2, so it ends up only on this bottom row.
		panel.add(search2, "cell 2 "+r);
		
	}
	/**
	 * Fills the form from SelectedQuery. The template is restored first, so that the rebuild
	 * creates the rows the query's values belong in. If the template post cannot be found, the
	 * previous template's rows are built, and any value without a matching slot is skipped through
	 * the null checks on the arrays.
	 */
	private void updateFromSelectedQuery()
	{	
		if(SelectedQuery != null)
		{
			SearchQuery s=SelectedQuery;
			if(s.UseTemplate != null)
			{
				SelectedTempPost=Mn.getCoreDB().getPost(s.UseTemplate);
				if(SelectedTempPost != null)
				{
					if(SelectedTempPost.getPost().getMessage() instanceof PostTemplate)
					{
						SelectedTemp = (PostTemplate)SelectedTempPost.getPost().getMessage();
					}
				}
			}
			// The rebuild must come before any field is filled, because it replaces every
			// component with a blank one.
			buildSearchPane();
			chckbxHideOpened.setSelected(s.HideOpened);
			textQueryName.setText(s.QueryName);
			if(s.Generalterms != null)
			{
				textGeneral.setText(s.Generalterms);
				chckbxUseGeneral.setSelected(true);
			}
			chckbxOnlyFindLocalFiles.setSelected(s.OnlyLocalFile);
			if(s.Searchterms != null)
			{
				String n=s.Searchterms.get(DataBaseLuceneIndexer.POST_FILENAME);
				if(n != null)
				{
					chckbxUseFileName.setSelected(true);
					textFileName.setText(n);
				}
				n=s.Searchterms.get(DataBaseLuceneIndexer.POST_SUBJECT);
				if(n != null)
				{
					chckbxUseSubject.setSelected(true);
					textSubject.setText(n);
				}
				n=s.Searchterms.get(DataBaseLuceneIndexer.POST_COMMENT);
				if(n != null)
				{
					chckbxUseComment.setSelected(true);
					textComment.setText(n);
				}
				// Only string slots that the template defines are filled; query values for
				// undefined slots are dropped.
				for(int c=0;c<8;c++)
				{
					n = s.Searchterms.get(PostTemplate.getStringKey(c));
					if(n != null && chckbxUseString[c] != null)
					{
						chckbxUseString[c].setSelected(true);
						textString[c].setText(n);
					}
					
				}
			}
			Long mr=s.Minpeerrank;
			if(mr != null)
			{
				chckbxUseMinRank.setSelected(true);
				textMinRank.setText(Long.toString(mr));
			}
			Set<String> b;
			b=s.Andtruebools;
			if(b != null)
			{
				for(int c=0;c<10;c++)
				{
					if(b.contains(PostTemplate.getBoolKey(c)) && chckbxBool[c] != null)
					{
						chckbxBool[c].setSelected(true);
					}
				}
			}
			Map<String,Long> l;
			l = s.Lessthan;
			if(l != null)
			{
				for(int c=0;c<10;c++)
				{
					Long v=l.get(PostTemplate.getNumKey(c));
					if(v != null && chckbxNumLessThan[c] != null)
					{
						chckbxNumLessThan[c].setSelected(true);
						txtNumLessThan[c].setText(Long.toString(v));
					}
				}
			}
			l=s.Greaterthan; 
			if(l != null)
			{
				for(int c=0;c<10;c++)
				{
					Long v=l.get(PostTemplate.getNumKey(c));
					if(v != null && chckbxNumGreaterThan[c] != null)
					{
						chckbxNumGreaterThan[c].setSelected(true);
						txtNumGreaterThan[c].setText(Long.toString(v));
					}
				}
			}
			Map<String,Double> dl;
			dl=s.Dlessthan; 
			if(dl != null)
			{
				for(int c=0;c<10;c++)
				{
					Double v=dl.get(PostTemplate.getDoubleKey(c));
					if(v != null && chckbxDoubleLessThan[c] != null)
					{
						chckbxDoubleLessThan[c].setSelected(true);
						txtDoubleLessThan[c].setText(Double.toString(v));
					}
				}
			}
			dl=s.Dgreaterthan;
			if(dl != null)
			{
				for(int c=0;c<10;c++)
				{
					Double v=dl.get(PostTemplate.getDoubleKey(c));
					if(v != null && chckbxDoubleGreaterThan[c] != null)
					{
						chckbxDoubleGreaterThan[c].setSelected(true);
						txtDoubleGreaterThan[c].setText(Double.toString(v));
					}
				}
			}
			if(s.Directref != null)
			{
				// The label shows only the first 20 characters of the reference, with no file
				// name, unlike setPrimaryReference.
				lblPrimaryReference.setText(s.Directref.toString().substring(0, 20));
				PrimaryReference=s.Directref;
			}
			if(s.Excludefilesreferencedbyothers0 && chckbxRemoveRef[0] != null)chckbxRemoveRef[0].setSelected(true);
			if(s.Excludefilesreferencedbyothers1 && chckbxRemoveRef[1] != null)chckbxRemoveRef[1].setSelected(true);
			if(s.Excludefilesreferencedbyothers2 && chckbxRemoveRef[2] != null)chckbxRemoveRef[2].setSelected(true);
			if(s.Includefileswithreferences0 && chckbxAddRef[0] != null) chckbxAddRef[0].setSelected(true);
			if(s.Includefileswithreferences1 && chckbxAddRef[1] != null) chckbxAddRef[1].setSelected(true);
			if(s.Includefileswithreferences2 && chckbxAddRef[2] != null) chckbxAddRef[2].setSelected(true);
			if(s.Refs0 != null && lblReference[0] != null)
			{
				lblReference[0].setText(s.Refs0.toString().substring(0,20));
				FileReferences[0]=s.Refs0;
			}
			if(s.Refs1 != null && lblReference[1] != null)
			{
				lblReference[1].setText(s.Refs1.toString().substring(0,20));
				FileReferences[1]=s.Refs1;
			}
			if(s.Refs2 != null && lblReference[2] != null)
			{
				lblReference[2].setText(s.Refs2.toString().substring(0,20));
				FileReferences[2]=s.Refs2;
			}
			// This check must run before the from-date check. Clearing Fromdate changes the stored
			// query object itself, so the days-back setting wins and the from date stays unticked.
			if(s.DaysBack != null)
			{
				// days back takes the place of a from date
				s.Fromdate=null;
				textDaysBackwards.setText(Integer.toString(s.DaysBack));
				chckbxUseDaysBackwards.setSelected(true);
			}
			else
			{
				chckbxUseDaysBackwards.setSelected(false);
			}
			if(s.Fromdate != null)
			{
				
				FromDate.setDate(s.Fromdate);
				chckbxUseFromDate.setSelected(true);
			}
			else
			{
				chckbxUseFromDate.setSelected(false);
			}
			if(s.Todate != null)
			{	
				ToDate.setDate(s.Todate);
				chckbxUseToDate.setSelected(true);
			}
			else
			{
				chckbxUseToDate.setSelected(false);
			}
		}
	}
	/**
	 * Returns null when no template is selected; otherwise each ticked field becomes one entry in
	 * the query. Maps and sets are created only when some field of their kind is ticked. Text that
	 * fails to parse is skipped without a message, so a ticked "12a" in a less-than field leaves
	 * an empty Lessthan map.
	 */
	private SearchQuery buildQuery()
	{
		if(SelectedTemp != null)
		{
			SearchQuery sq=new SearchQuery();
			try{
			sq.MaxResults=Integer.valueOf(textMaxResults.getText());
			}catch(Exception e){ sq.MaxResults=1000; }
			sq.HideOpened=chckbxHideOpened.isSelected();
			if(chckbxUseFromDate.isSelected())
			{
				sq.Fromdate=FromDate.getDate();
			}
			if(chckbxUseToDate.isSelected())
			{
				sq.Todate=ToDate.getDate();
			}
			if(chckbxUseDaysBackwards.isSelected())
			{
				try{
				// If this parse fails, DaysBack stays null and the query has no day limit.
				sq.DaysBack=Integer.valueOf(textDaysBackwards.getText());
			
				}catch(Exception e){ e.printStackTrace(); }
			}
			if(SelectedTempPost != null)
			{
				// The template post's digest and network id tie the search to that template and
				// group.
				sq.UseTemplate=new BBytes(SelectedTempPost.getPost().getSignedDigest().getDigest());
				sq.Network=new BBytes(SelectedTempPost.getPost().getNetworkId());
			}
			sq.QueryName=textQueryName.getText();
			if(chckbxUseGeneral.isSelected())
			{
				sq.Generalterms=textGeneral.getText();
			}
			
			if(chckbxUseSubject.isSelected())
			{
				if(sq.Searchterms == null)
				{
					sq.Searchterms=new HashMap<String,String>();
				}
				sq.Searchterms.put(DataBaseLuceneIndexer.POST_SUBJECT, textSubject.getText());
			}
			if(chckbxUseFileName.isSelected())
			{
				if(sq.Searchterms == null)
				{
					sq.Searchterms=new HashMap<String,String>();
				}
				sq.Searchterms.put(DataBaseLuceneIndexer.POST_FILENAME, textFileName.getText());
			}
			if(chckbxOnlyFindLocalFiles.isSelected())
			{
				sq.OnlyLocalFile=true;
			}
			if(chckbxUseComment.isSelected())
			{
				if(sq.Searchterms == null)
				{
					sq.Searchterms=new HashMap<String,String>();
				}
				sq.Searchterms.put(DataBaseLuceneIndexer.POST_COMMENT, textComment.getText());
			}
			if(chckbxUseMinRank.isSelected())
			{
				try{
				long minr=Long.valueOf(textMinRank.getText());
				sq.Minpeerrank=minr;
				}catch(Exception e) {}
			}
			for(int cnt=0;cnt<8;cnt++)
			{
				if(chckbxUseString[cnt] != null)
				{
					if(chckbxUseString[cnt].isSelected())
					{
						if(sq.Searchterms == null)
						{
							sq.Searchterms=new HashMap<String,String>();
						}
						sq.Searchterms.put(PostTemplate.getStringKey(cnt), textString[cnt].getText());
					}
				}
			}
			for(int cnt=0;cnt<10;cnt++)
			{
				if(chckbxBool[cnt] != null)
				{
					if(chckbxBool[cnt].isSelected())
					{
						if(sq.Andtruebools == null)
						{
							sq.Andtruebools=new HashSet<String>();
						}
						sq.Andtruebools.add(PostTemplate.getBoolKey(cnt));
					}
				}	
			}
			for(int cnt=0;cnt<10;cnt++)
			{
				if(chckbxNumLessThan[cnt] != null)
				{	
					if(chckbxNumLessThan[cnt].isSelected())
					{
						if(sq.Lessthan == null)
						{
							sq.Lessthan=new HashMap<String,Long>();
						}
						try{
							long v=Long.valueOf(txtNumLessThan[cnt].getText());
							sq.Lessthan.put(PostTemplate.getNumKey(cnt), v);
						}catch(Exception e){}
					}
				}
			}
			for(int cnt=0;cnt<10;cnt++)
			{
				if(chckbxNumGreaterThan[cnt] != null)
				{
					if(chckbxNumGreaterThan[cnt].isSelected())
					{
						if(sq.Greaterthan == null)
						{
							sq.Greaterthan=new HashMap<String,Long>();
						}
						try{
							long v=Long.valueOf(txtNumGreaterThan[cnt].getText());
							sq.Greaterthan.put(PostTemplate.getNumKey(cnt), v);
						}catch(Exception e){}
					}
				}
			}
			for(int cnt=0;cnt<10;cnt++)
			{
				if(chckbxDoubleLessThan[cnt] != null)
				{
					if(chckbxDoubleLessThan[cnt].isSelected())
					{
						if(sq.Dlessthan == null)
						{
							sq.Dlessthan=new HashMap<String,Double>();
						}
						try{
							// Double.valueOf also accepts forms such as "1e3" and the Max and Min
							// text written above.
							double v=Double.valueOf(txtDoubleLessThan[cnt].getText());
							sq.Dlessthan.put(PostTemplate.getDoubleKey(cnt), v);
						}catch(Exception e){}
					}
				}
			}
			for(int cnt=0;cnt<10;cnt++)
			{
				if(chckbxDoubleGreaterThan[cnt] != null)
				{
					if(chckbxDoubleGreaterThan[cnt].isSelected())
					{
						if(sq.Dgreaterthan == null)
						{
							sq.Dgreaterthan=new HashMap<String,Double>();
						}
						try{
							double v=Double.valueOf(txtDoubleGreaterThan[cnt].getText());
							sq.Dgreaterthan.put(PostTemplate.getDoubleKey(cnt), v);
						}catch(Exception e){}
					}
				}
			}
			if(PrimaryReference != null)
			{
				sq.Directref=new BBytes(PrimaryReference);
			}
			// Slot index maps to the numbered query fields: 0 to Refs0, 1 to Refs1 and 2 to Refs2,
			// and the same for the exclude and include flags.
			for(int cnt=0;cnt<3;cnt++)
			{
				if(FileReferences[cnt] != null)
				{
					if(cnt==0)sq.Refs0=new BBytes(FileReferences[cnt]);
					if(cnt==1)sq.Refs1=new BBytes(FileReferences[cnt]);
					if(cnt==2)sq.Refs2=new BBytes(FileReferences[cnt]);
				}
				if(chckbxRemoveRef[cnt] != null)
				{
					if(chckbxRemoveRef[cnt].isSelected())
					{
						if(cnt==0)sq.Excludefilesreferencedbyothers0=true;
						if(cnt==1)sq.Excludefilesreferencedbyothers1=true;
						if(cnt==2)sq.Excludefilesreferencedbyothers2=true;
					}
				}
				if(chckbxAddRef[cnt] != null)
				{
					if(chckbxAddRef[cnt].isSelected())
					{
						if(cnt==0)sq.Includefileswithreferences0=true;
						if(cnt==1)sq.Includefileswithreferences1=true;
						if(cnt==2)sq.Includefileswithreferences2=true;
					}
				}
			}
			return sq;
		}
		return null;
	}
	/**
	 * network must not be null, since its title is read at once. The template fields are cleared
	 * before doTempSearch because that method leaves them unchanged when it finds nothing, which
	 * would keep the previous group's template. The rebuild comes last so that the form matches
	 * the new template.
	 */
	@Override
	public void setSelectedNetwork(LocalNetwork network, LocalNetworkAuthorization auth) {
		SelectedNetwork=network;
		lblGroupSel.setText(network.getNetwork().getTitleSig());
		QueryTableModel.setSelectedNetwork(network, auth);
		TemplateTableModel.setSelectedNetwork(network, auth);
		SelectedTemp=null;
		SelectedTempPost=null;
		doTempSearch();
		buildSearchPane();	
	}
	public  NewPostDialog getNewPostDialog() {
		return NewPostDialog;
	}
	public void setNewPostDialog( NewPostDialog newPostDialog) {
		NewPostDialog = newPostDialog;
	}
	/**
	 * A null post is ignored. The label changes only when the post's message is a PostMessage;
	 * otherwise the reference is stored while the label keeps its old text.
	 */
	public void setPrimaryReference(LocalPost lp)
	{
		if (lp != null)
		{
			PrimaryReference=lp.getPost().getFileReferenceDigest();
			if(lp.getPost().getMessage() instanceof PostMessage)
			{
				PostMessage pm = (PostMessage)lp.getPost().getMessage();
				lblPrimaryReference.setText(pm.getFileName()+ " ("+PrimaryReference.toString().substring(0, 20)+")");
			}
		}
	}
	/**
	 * @param num
	 * @param lp
	 */
	public void setReference(int num, LocalPost lp) {
		// num must be 0, 1 or 2 and name a reference the current template defines, since
		// lblReference[num] is used directly. If the post has no file reference digest, the slot
		// is cleared and the label left as it is. The label reads "name (first 20 chars)", or only
		// the bracketed part when the message is not a PostMessage.
		FileReferences[num]=lp.getPost().getFileReferenceDigest();
		if (FileReferences[num] != null)
		{	
			StringBuilder sb= new StringBuilder();
			if(lp.getPost().getMessage() instanceof PostMessage)
			{
				PostMessage pm = (PostMessage)lp.getPost().getMessage();
				
					sb.append(pm.getFileName());
					sb.append(" ");
			}
			sb.append("(");		
			sb.append(FileReferences[num].toString().substring(0, 20));
			sb.append(")");
			lblReference[num].setText(sb.toString());
		}	
	}
	/**
	 * @param num
	 * @param lp
	 */
	public void setPostReference(int num,LocalPost lp) {
		// Forwards the reference to the new-post dialog; the search form is not changed.
		NewPostDialog.setReference(num,lp);
		
	}
	/**
	 * @return the selectedTemp
	 */
	public PostTemplate getSelectedTemplate() {
		// Null until a template has been found for the selected group or restored from a saved
		// query.
		return SelectedTemp;
	}
	public JCheckBox getChckbxHideOpened() {
		return chckbxHideOpened;
	}

	/**
	 * Only the first sort key counts. When the sorter reports no keys, the previous column and
	 * direction stay in force, and SortClicked is never reset to false.
	 */
	@Override
	public void sorterChanged(RowSorterEvent e) {
		RowSorter sr=e.getSource();
		List<RowSorter.SortKey> sl=sr.getSortKeys();
		if(sl.size() > 0)
		{
			RowSorter.SortKey sk=sl.get(0);
			SortClicked=true;
			SortColumn=sk.getColumn();
			SortAsc=(sk.getSortOrder().equals(SortOrder.ASCENDING));
		}
	}
	
	
	
}
