/*
 * Dialog that shows the R command history held in the interactive console's shared list model, so
 * any change made here also appears there. A double click re-sends an entry through the console's
 * command queue and returns focus to its input field. A right-click menu copies the selected
 * entries, inserts a comment or time stamp below a row, removes a comment row, or clears the whole
 * history after confirmation. Insertions and removals act on the row index captured when the menu
 * opens, not the selection at click time.
 */
package R;

import TAD.MyJDialog;
import TAD.TRAD;
import TAD.Utility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

//ヒストリーパネル
class RhistoryPanel extends MyJDialog{
	//履歴表示リスト
	JList hlist;
	JDialog owner;
	TRAD env;
	Utility util;
	Font font;
	JTextField inputTextField;
	Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
	DefaultListModel historyList;
	JScrollBar scrollBar;
	
	RhistoryPanel(final JDialog owner, final TRAD env){
		super(owner,env);
		this.owner = owner;
		this.env = env;
		this.util = env.util;
		this.font = env.fixedFont;

		// Shared with the console window so focus can be returned to its command line.
		this.inputTextField = env.rInteractive.inputTextField;
		
		//履歴リストコンポーネント（JList）設定
		historyList = env.rInteractive.historyList;
		hlist = new JList( historyList ){
			public void paintComponent( Graphics g ){
				Graphics2D g2 = (Graphics2D)g;
				g2.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING ,
					RenderingHints.VALUE_ANTIALIAS_ON );
				super.paintComponent( g2 );
			}
		};
		hlist.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
		hlist.setFont( new Font( "Monospaced", Font.ITALIC, font.getSize() ) );
		
		//マウス操作
		hlist.addMouseListener( new MouseAdapter(){
			public void mouseClicked( MouseEvent me ){
				if( SwingUtilities.isLeftMouseButton( me ) && me.getClickCount() >= 2 ){
					//ダブルクリック(左)で選択された履歴を実行する
					String command = (String)hlist.getSelectedValuesList().toArray()[0];
					env.rInteractive.addCommandToQueue( command );
                                        //フォーカスをコマンドラインに移す
					inputTextField.requestFocus();
					inputTextField.setCaretPosition( 0 );
				}
			}
			public void mousePressed( MouseEvent me ){
				mousePopup( me );
			}
			public void mouseReleased( MouseEvent me ){
				mousePopup( me );
			}
			public void mouseEntered( MouseEvent me ){}
			public void mouseExited( MouseEvent me ){}
			private void mousePopup( MouseEvent me ){
					if( me.isPopupTrigger() ){
						showPopup( me.getComponent(), me.getX(), me.getY() );
						me.consume();
					}
			}
			protected void showPopup( Component comp, int x, int y ){
				// No menu appears without a selection; values and index are captured now, and
				// getSelectedIndex gives the lowest selected row.
				List sel_array = hlist.getSelectedValuesList();
				if( sel_array.isEmpty() ){
					return;
				}
				final Object[] values = sel_array.toArray();
				final int index = hlist.getSelectedIndex();
				//右クリックメニュー
				JPopupMenu popup = new JPopupMenu();
				JMenuItem copyitem = new JMenuItem( env.dict.get("copy") );
				copyitem.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent e ){
						// Selected lines are joined with newlines, so "x <- 1" and "plot(x)"
						// become two lines of text on the clipboard.
						String statement = (String)values[ 0 ];
						for( int i = 1; i < values.length; i++ ){
							statement += "\n" + (String)values[ i ]; 
						}
						StringSelection contents = new StringSelection( statement );
						clip.setContents( contents, contents );
					}
				} );

				JMenuItem addcommentitem = new JMenuItem( env.dict.get("append comment") );
				addcommentitem.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent e ){
						hlist.setSelectedIndex( index );
						addComment( index );
					}
				} );
				
				JMenuItem addtimestampitem = new JMenuItem( env.dict.get("append time stamp") );
				addtimestampitem.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent e ){
						hlist.setSelectedIndex( index );
						addTimeStamp( index );
					}
				} );

				JMenuItem removecommentitem = new JMenuItem( env.dict.get("remove comment") );
				removecommentitem.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent e ){
						hlist.setSelectedIndex( index );									
						// Removes the row captured when the menu opened, which is a comment since
						// this item is offered only for rows starting with "#".
						historyList.removeElementAt( index );
					}
				} );
				
				JMenuItem clearallitem = new JMenuItem( env.dict.get("clear all history") );
				clearallitem.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent e ){
						clearHistory();
					}
				} );
				
				popup.add( copyitem );
				popup.add( addcommentitem );
				// The remove item is added only when the clicked-from row is a comment, so
				// ordinary commands cannot be deleted one at a time.
				if( ((String)historyList.getElementAt( index )).startsWith( "#" ) ){
					popup.add( removecommentitem );
				}
				popup.add( addtimestampitem );
				popup.add( clearallitem );

				popup.show( comp, x, y );
			}
		} );
		
		//panel edit
		JPanel panel = new JPanel();
		panel.setBackground( env.bgcolor );
		JLabel helpicon = new JLabel( env.images.ScaledIcon( env.images.help, 2.2f ) );
		helpicon.setToolTipText( env.dict.get("R history Panel Help" ) );
		helpicon.addMouseListener( new MouseAdapter(){
			public void mousePressed( MouseEvent me ){
				util.help( "R_history.htm" );
			}
		} );
		panel.add( helpicon );
		
		//panel settings and edit
		JScrollPane scroll_hlist_root = new JScrollPane();
		scrollBar = scroll_hlist_root.getVerticalScrollBar();
		// Set again after the view is attached, so the list opens at its newest entries at the
		// bottom.
		scrollBar.setValue( scrollBar.getMaximum() ); //newest values are here
		scroll_hlist_root.getViewport().setView( hlist );
		scroll_hlist_root.setPreferredSize( this.env.RhistorySize );
		scrollBar.setValue( scrollBar.getMaximum() );
		
		this.setLayout( new BorderLayout() );
		// Places the dialog near the owner's right edge, left of the object panel; with expand
		// 1.0, owner x 100 and width 800, and an object panel width of 300, x is 100+800-300-55 =
		// 545.
		this.setLocation(
			owner.getX() + owner.getWidth() - (int)env.RobjectSize.getWidth() - (int)( 55 * env.expand ),
			owner.getY() + (int)( 75 * env.expand ) );
		this.setIconImage(env.rInteractive.RIcon.getImage());
		
		JPanel icon_history_panel = new JPanel();
		icon_history_panel.setBackground( env.bgcolor );
		icon_history_panel.add( new JLabel( env.rInteractive.HistoryIcon ) );
		
		JPanel headertopPanel = getHeaderPanel( panel );
		headertopPanel.add( icon_history_panel, BorderLayout.WEST );
		
		JPanel title_panel = new JPanel();
		title_panel.setBackground( env.bgcolor );
		JLabel label1 = new JLabel( env.dict.get("R History") );
		title_panel.add( label1 );
		headertopPanel.add( title_panel, BorderLayout.CENTER );
		
		JPanel content = getContentPanel( 2 );
		content.add( headertopPanel, BorderLayout.NORTH );
		content.add( scroll_hlist_root, BorderLayout.CENTER );
		
		JPanel p_1800080 = new JPanel();
		p_1800080.setLayout(new BorderLayout());
		//最下部にスペースを
		p_1800080.add( Box.createVerticalStrut( (int)(12 * env.expand) ), BorderLayout.SOUTH );
		p_1800080.setBackground( env.bgcolor );
		content.add( p_1800080, BorderLayout.SOUTH );

		this.add( content );
		this.pack();
	}
	
	public void addComment(int idx){
		//コメント入力
		String comment = JOptionPane.showInputDialog(null,"Comment");
		if(comment!=null){
			// Inserts directly below the chosen row, so with idx 3 the comment becomes row 4 and
			// later rows move down by one.
			historyList.add(idx+1,"#"+comment);
		}
	}
	
	public void addTimeStamp(int idx){
		Calendar calendar = Calendar.getInstance();
		// The "# " prefix marks the stamp as a comment, so it is offered for removal like any
		// other comment row.
		historyList.add(idx+1,"# "+calendar.getTime());
	}
	
	public void clearHistory(){
		int option = JOptionPane.showOptionDialog(null, env.dict.get("Clear All History"),
			env.dict.get("Confirm"),    JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE,    null,
			env.options,    env.options[0]);
		// Only the first option, index 0, clears the list; focus returns to the command line
		// whatever the answer.
		if ( option == JOptionPane.YES_OPTION ) {
			historyList.clear();
		}
		inputTextField.requestFocus();
		inputTextField.setCaretPosition(0);
	}
	
}
