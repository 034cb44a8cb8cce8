/*
 * Builds the Swing window that loads a cassette-tape image, lists its index entries, and starts a
 * GUIcommander runnable on a new thread either to play the selected entry (command null) or to
 * write it to a wave file (command set to the target file). Settings are copied from a pcm8001cfg,
 * changed by menu action commands, and read back through the getters at the end. GUIupdate takes
 * numeric state codes that enable and disable controls and update the progress bar. Opening or
 * dropping a file goes through GUIupdate(0), which reads the tape and refills the title list.
 * Choosing a title appends its index text, resets the player and re-enables the controls.
 */
package hal8999.pcm8001;

import hal8999.lib.tapeImage.Cassette;
import hal8999.lib.tapeImage.CassetteUtil;
import hal8999.util.Exception80;
import hal8999.util.SwingUtil80;
import hal8999.util.Utilities80;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileFilter;

public final class pcm8001GUI extends JFrame implements DropTargetListener, java.awt.event.ActionListener, java.awt.event.AdjustmentListener {

	/**
	 * Extensions accepted by FILTER_OPEN, which checks the configured source, dialog choices and
	 * dropped files.
	 */
	private final static String suffixOpen[]={".cmt",".t88",".cas",".bas",".bin"};
	private final static String suffixSave=".wav";

	private final static FileFilter FILTER_OPEN=SwingUtil80.createFileFilter("cmt,t88,cas,bas,bin - CassetteTape Image",suffixOpen);
	private final static FileFilter FILTER_SAVE=SwingUtil80.createFileFilter("wav - Wave File",suffixSave);

	/**
	 * One runnable reused for every start; each PLAY or Save wraps it in a fresh Thread after
	 * setCommand.
	 */
	private GUIcommander player;

	/**
	 * Menu actions overwrite these values and the player reads them through the getters; indexMask
	 * is passed with the selected index to getINDEX when a title is chosen.
	 */
	private int sampleRate,soundBuffer,
		playSpeed,baudRate,waveType,
		indexMask=0xbc;

	private boolean wavePhase;

	private Cassette tape;
	private File tmpDIR,currentSrc,currentWav;
	private ImageIcon play,pause;

	/**
	 * setGUIstate switches every entry on or off, so drops are ignored while the player runs.
	 */
	private DropTarget DropArea[];
	private JComboBox TitleList;
	private JTextArea NoteArea;
	private JScrollBar NoteAreaSB;
	private JProgressBar PlayCounter;
	private JButton Command;

	private JMenu Fmnu,Cmnu,Dmnu;
	private JMenuItem SaveItem;

	/**
	 * Total playback length in samples, captured at code 40 and used as the denominator for the
	 * remaining time and percentage at code 41.
	 */
	private long PBsize;
	/**
	 * Stays false while GUIfileChanged rebuilds the list, so comboBoxChanged events fired by
	 * removeAllItems and addItem are ignored.
	 */
	private boolean TitleListReady;


	public pcm8001GUI(pcm8001cfg ini){
		super();
		SwingUtil80.setLookAndFeel(this,ini.LandF);
		wavePhase=ini.WavePhase;
		sampleRate=ini.SampleRate.getValue();
		playSpeed=ini.PlaySpeed.getValue();
		baudRate=ini.BaudRate.getValue();
		soundBuffer=ini.SoundBuffer.getValue();
		waveType=ini.WaveType.getValue();
		tmpDIR=ini.tmpDIR;
		currentSrc=ini.currentSrc;
		currentWav=ini.currentWav;

		// A configured file that the open filter rejects is replaced by its directory, which
		// GUIfileChanged treats as no file loaded.
		if(currentSrc.isFile()
			&& ! FILTER_OPEN.accept(currentSrc))
			currentSrc=currentSrc.getParentFile();
		tmpDIR.mkdirs(); // Create non-existent tmpDIR

//コントローラ部の構築
		// GUIcommanderスレッドの構築
		player=new GUIcommander(this,ini.tmpWAV);


		// PLAYアイコンの生成
		play=new ImageIcon( getClass().getResource("/res/play.png") );
		// PAUSEアイコンの生成
		pause=new ImageIcon( getClass().getResource( "/res/pause.png" ) );

		// コマンドボタンの生成
		Command=new JButton( play );
		// actionPerformed dispatches on this command string, which switches between PLAY and PAUSE
		// along with the icon.
		Command.setActionCommand( "PLAY" );
		Command.setEnabled( false );
		Command.addActionListener( this );

		// コンボボックス生成
		TitleList=new JComboBox();
		TitleList.setEnabled( false );
		TitleList.removeAllItems();
		TitleList.addItem( "-- No Title --" );
		// The listener is attached only after the placeholder item is added, so that insertion
		// does not reach actionPerformed.
		TitleList.addActionListener( this );

//情報表示部
		// テキストエリアの生成
		NoteArea=new JTextArea( 20,40 );
		NoteArea.setEditable( false );
		NoteArea.setTabSize( 2 );
		NoteArea.setText( null );

		JScrollPane NoteAreaSP=new JScrollPane( NoteArea,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );

		NoteAreaSB=NoteAreaSP.getVerticalScrollBar();
		// adjustmentValueChanged uses this bar to keep the note area scrolled to its end as text
		// is appended.
		NoteAreaSB.addAdjustmentListener( this );

		// プログレスバーの生成
		PlayCounter=new JProgressBar();
		PlayCounter.setStringPainted( true );
		PlayCounter.setString( " " );
		PlayCounter.setValue( 0 );

//GUI画面の構築
		// MainViewパネルの生成
		JPanel MainView=new JPanel();
		MainView.setLayout( new BorderLayout() );
		MainView.add( TitleList,BorderLayout.CENTER );
		MainView.add( Command,BorderLayout.EAST );

		// メニューバーの生成
		JMenuBar MenuView=new JMenuBar();

		//   MenuBar/File
		Fmnu=new JMenu( "File" );
		Fmnu.setMnemonic( 'F' );
		// Commands starting with "+" go to openDialog; the rest are handled directly in
		// actionPerformed.
		SwingUtil80.addJMenuItem( this,Fmnu,"Open...","+Open",null );
		Fmnu.addSeparator();
		SaveItem=SwingUtil80.addJMenuItem(this,Fmnu,"Save As...","+Save",null);
		Fmnu.addSeparator();
		SwingUtil80.addJMenuItem( this,Fmnu,"Exit","Exit",null );

		MenuView.add( Fmnu );

		//   MenuBar/Configure
		Cmnu=new JMenu( "Configure" );
		Cmnu.setMnemonic( 'C' );

		// Wave
		ini.WaveType.addRadioGroup(this,Cmnu,"Wave");
		Cmnu.addSeparator();
		SwingUtil80.addJCheckBox(this,Cmnu,"Out of Phase","Phase",wavePhase,null);
		Cmnu.addSeparator();

		// Sound
		JMenu tmpMnu;

		//   Configure/Buffer Size
		tmpMnu=new JMenu( "Buffer Size" );
		ini.SoundBuffer.addRadioGroup(this,tmpMnu,"Buffer");
		Cmnu.add( tmpMnu );

		Cmnu.addSeparator();

		//   Configure/Sample Rate
		tmpMnu=new JMenu( "Sample Rate" );
		ini.SampleRate.addRadioGroup(this,tmpMnu,"SR");
		Cmnu.add( tmpMnu );

		Cmnu.addSeparator();

		//   Configure/Play Speed
		tmpMnu=new JMenu( "Play Speed" );
		ini.PlaySpeed.addRadioGroup(this,tmpMnu,"speed");
		Cmnu.add( tmpMnu );

		MenuView.add( Cmnu );

		Dmnu=new JMenu( "Default" );
		Dmnu.setMnemonic('D');
		ini.BaudRate.addRadioGroup(this,Dmnu,"baud");
		MenuView.add(Dmnu);

		// Help
		JMenu Hmnu;

		Hmnu=new JMenu("Help");
		Hmnu.setMnemonic('H');
		SwingUtil80.addJMenuItem(this,Hmnu,"About...","+About",null);
		MenuView.add(Hmnu);

		//   DropArea(JTextArea)にドラッグアンドドロップ機能を付加
		DropArea=new DropTarget[1];
		// The note area is the only drop target.
		DropArea[0]=new DropTarget( NoteArea,this );

		// フレームタイトルの設定
		setTitle( "pcm8001" );

		// アイコンイメージの設定
		Toolkit toolkit=Toolkit.getDefaultToolkit();
		Image image=toolkit.getImage( getClass().getResource( "/res/pcm8001.png" ) );
		setIconImage( image );

		// コンテントへのMenuViewの追加
		setJMenuBar( MenuView );

		// コンテントの設定
		Container content=getContentPane();
		content.add( MainView,BorderLayout.NORTH );
		content.add( NoteAreaSP,BorderLayout.CENTER );
		content.add( PlayCounter,BorderLayout.SOUTH );

//GUI画面の表示
		pack();

		Dimension size=toolkit.getScreenSize();
		Dimension frame=getPreferredSize();
		// Centres horizontally and places the frame a third of the way down; for a 1920x1080
		// screen and a 600x400 frame this gives (660,226).
		setLocation( (size.width-frame.width)/2,(size.height-frame.height)/3 );

//GUI表示状態の初期化
		GUIupdate( 0 );

	}


	// ウィンドウ変更処理
	protected void processWindowEvent(WindowEvent event){
		// Only WINDOW_CLOSING is handled, and it goes through exit so that the player stops first.
		if(event.getID()==WindowEvent.WINDOW_CLOSING){ exit(); }
	}

	// ドラッグアンドドロップ処理
	public void dragEnter(DropTargetDragEvent event){}
	public void dragOver(DropTargetDragEvent event){}
	public void dropActionChanged(DropTargetDragEvent event){}
	public void dragExit(DropTargetEvent event){}
	/**
	 * Takes the first dropped entry that is a regular file accepted by FILTER_OPEN and ignores the
	 * rest; if none qualifies, the current file stays loaded.
	 */
	public void drop(DropTargetDropEvent event){
		event.acceptDrop(DnDConstants.ACTION_COPY);
		try{
			Transferable transferable=event.getTransferable();
			if(transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
				List list=(List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
				Iterator iterator=list.iterator();
				while(iterator.hasNext()){
					File item=(File)iterator.next();
					if(item.isFile()
						&& FILTER_OPEN.accept(item)){
						currentSrc=item;
						GUIupdate(0);
						break;
					}
				}
			}
		}
		catch(UnsupportedFlavorException exception){
			Utilities80.abend(exception);
		}
		catch(IOException exception){
			Utilities80.abend(exception);
		}
		event.dropComplete(true);
	}


	// GUIコマンド処理
	public void actionPerformed(java.awt.event.ActionEvent event){
		String name=event.getActionCommand();

		if(name==null){
			// A null command means the slider moved during playback; code 41 recomputes the
			// display without reloading PBsize.
			GUIupdate(41); // すでに再生中のスレッドからのスライダー移動
			return;
		}

		if(name.startsWith("+"))
			openDialog(name);
		else if(name.equals("Exit"))
			exit();

		else if(name.startsWith("Wave=")) waveType=SwingUtil80.getInt(name);
		else if(name.equals("Phase")) wavePhase=! wavePhase;

		else if(name.startsWith("Buffer=")) soundBuffer=SwingUtil80.getInt(name);
		else if(name.startsWith("SR=")) sampleRate=SwingUtil80.getInt(name);
		else if(name.startsWith("speed=")) playSpeed=SwingUtil80.getInt(name);
		else if(name.startsWith("baud=")) baudRate=SwingUtil80.getInt(name);

		else if(name.equals("PLAY")){
			// スレッドが生存している場合は何もしない
			if(player.isRunning())
				return;

			// A null command makes the player play instead of writing to a file.
			player.setCommand(null);
			(new Thread(player)).start();
		}

		else if(name.equals("PAUSE")){
			// スレッドの一時停止
			player.pause();
		}

		else if(name.equals("comboBoxChanged")){
			// If tape is null, no text is appended, but the player is still reset and the controls
			// re-enabled.
			if(TitleListReady){
				if(tape!=null){
					int index=TitleList.getSelectedIndex();
					String item=tape.getINDEX(indexMask,index);
					// テキストエリアの末尾に追加
					NoteArea.append(item);
				}
				// Resetting the player before code 7 means the next PLAY starts from the newly
				// selected entry.
				player.reset();
				GUIupdate(7);
			}
		}
	}


	private void openDialog(String name){
		if(name.equals("+Open")){
			File file=SwingUtil80.chooseOpenFile(this,null,FILTER_OPEN,currentSrc);
			if(file!=null){
				// The temporary directory itself is rejected as a source, and the current file
				// stays loaded.
				if(file.equals(tmpDIR)) // 作業ディレクトリではない
					System.out.println(Utilities80.getErrMessage(null, "'-TMP' Directory"));
				else {
					// アクティブファイルに加える
					// インデックスデータの取り込み
					currentSrc=file;
					GUIupdate(0);
				}
			}
		}


		else if(name.equals("+Save")){
			File file=SwingUtil80.chooseSaveFile(this,null,FILTER_SAVE,currentWav,suffixSave);
			if(file!=null){
				currentWav=file;
				// Passing the wave file makes the runnable write to it instead of playing.
				player.setCommand(currentWav);
				(new Thread(player)).start();
			}
		}

		else if(name.equals("+About"))
			SwingUtil80.showAboutDialog(
				this,pcm8001.VERSION,"Copyright (c)2002-2011 Taro Yamada",pcm8001.TITLE);

		repaint(); // ウィンドウ強制リフレッシュ
	}


	/**
	 * Pauses the player, then polls every millisecond until its thread stops before ending the
	 * process.
	 */
	public void exit(){
		// スレッド再生を一時停止してから
		player.pause();
		try{
			while(player.isRunning()) Thread.sleep(1);
		}catch(InterruptedException exception){ Utilities80.abend(exception); }

		System.exit(0);
	}


	//テキストエリアへの自動スクロール制御

	private int NoteAreaHeight;
	private boolean forceScroll;

	/**
	 * Snaps the bar to its end when the content height (maximum minus visible amount) changes, and
	 * keeps snapping until an event reports the end; for example, if the height grows from 100 to
	 * 150, the value is set to 150, an event at 140 is pushed back to 150, and an event at 150
	 * clears forceScroll so the user can scroll freely.
	 */
	public void adjustmentValueChanged(java.awt.event.AdjustmentEvent event){

		int maxValue=NoteAreaSB.getMaximum()-NoteAreaSB.getVisibleAmount();

		if(NoteAreaHeight != maxValue){
			NoteAreaSB.setValue( maxValue );
			NoteAreaHeight=maxValue;
			forceScroll=true;
		}
		else if(forceScroll
			&& maxValue != event.getValue())
			NoteAreaSB.setValue( maxValue );
		else forceScroll=false;
	}


	public void GUIupdate(int action){
		switch(action){
			case 0: // ファイル設定時
				GUIfileChanged();
				break;
			case 1: // スレッド起動時にGUI各部を無効化
				setGUIstate(false,false,false,false,null);
				break;
			case 2: // スレッドPlayが再生情報抽出中
				PlayCounter.setString("Wait...");
				break;
			case 3: // スレッドPlayの準備完了時
				Command.setActionCommand("PAUSE");
				setGUIstate(false,false,false,false,pause);
				break;
			// There is no break here: code 40 stores PBsize, clears the bar and then falls into
			// the code 41 calculation.
			case 40: // スレッドPlayからの再生状況時
				PBsize=player.getPBsize();
				PlayCounter.setValue( 0 );

			case 41: // すでに再生中のスレッドからのスライダー移動時
				long dataNow=player.getPBcounter();

				// 残り時間の計算
				int timeLimit=(int)Math.ceil(
					(double)(PBsize-dataNow)/sampleRate);

				// 表示形式 -> mm:ss
				String stTime;
				int Min=timeLimit/60;
				int Sec=timeLimit-Min*60;

				// Pads seconds to two digits, so 65 seconds reads "1:05".
				if(Sec < 10)
					stTime=Min+":0"+Sec;
				else
					stTime=Min+":"+Sec;

				PlayCounter.setString(stTime);
				PlayCounter.setValue(
					(int)(dataNow*100/PBsize)); // 再生済み割合
				break;
			// After a pause, the drop target, File menu and title list work again, but the
			// Configure and Default menus and the Save item stay disabled.
			case 5: // スレッドPlayのPAUSE命令時
				SaveItem.setEnabled(false);

				Command.setActionCommand("PLAY");
				setGUIstate(true,false,false,true,play);
				break;
			// Moves to the next title and wraps to 0 after the last one; the selection change
			// fires comboBoxChanged, which appends the entry's text and resets the player.
			case 6: // スレッドPlayの自動INDEX送り
				PlayCounter.setValue( 100 );

				int stPoint=TitleList.getSelectedIndex();
				if(stPoint==TitleList.getItemCount()-1)
					stPoint=0; // 自動連続再生時、リストの先頭に戻る
				else
					stPoint++;

				TitleList.setSelectedIndex(stPoint);
				break;
			// All controls are enabled and the counter is cleared, ready for a new PLAY from the
			// selected entry.
			case 7: // リスト停止位置等が変更された時
				SaveItem.setEnabled(true);

				PlayCounter.setString(" ");
				PlayCounter.setValue( 0 );

				Command.setActionCommand("PLAY");
				setGUIstate(true,true,true,true,play);
				break;
			// The command button is disabled because the icon is null, and the list is disabled;
			// the menus and the drop target stay usable so that another file can be opened.
			case 9: // ファイルエラー時
				PlayCounter.setValue( 0 );
				PlayCounter.setString( "* ERROR *" );
				setGUIstate(true,true,true,false,null);
				break;
		}
	}


	// ファイルが変更されたらGUIの表示を更新する
	private void GUIfileChanged(){

		// Cleared first so that the list events fired by the rebuild below are skipped.
		TitleListReady=false;

		// ファイルが設定されていなかったらGUI各部を無効化
		if(currentSrc.isDirectory()){
			setTitle("pcm8001 [-- No File --]");

			Command.setEnabled(false);
			SaveItem.setEnabled(false);
			TitleList.setEnabled(false);
			return;
		}

		setTitle("pcm8001 [" + currentSrc.getName() + "]");

		NoteArea.setText(null);
		// Zero rows lets the preferred size follow the text rather than the 20 rows set at
		// construction.
		NoteArea.setRows( 0 ); //テキストの行を明示的にリセット
		TitleList.removeAllItems();

		//ファイルからデータを読み込んでIndexListを作成する
		try{
			tape=CassetteUtil.getCassette(currentSrc,1,null);
		} catch (Exception80 exception){ // ファイル読み込みに失敗
			// GUI各部の有効化の変更
			Command.setEnabled( false );
			TitleList.setEnabled( false );
			TitleList.addItem( "-- No Title --" );
			TitleList.setSelectedIndex( 0 );

			System.out.println(exception.getMessage());
			NoteArea.append(exception.getMessage());

			// With tape null, later comboBoxChanged events append nothing and getTape returns
			// null.
			tape=null;
			GUIupdate(9);
			return;
		}

		//INDEXデータの表示
		String header=tape.getINDEX(0);
		NoteArea.append(header);

		//ドロップダウンリスト作成
		String[] IndexList=tape.getINDEXlist();
		// Items are labelled from 1, while getTitleIdx returns the 0-based combo index.
		for(int i=0;i<IndexList.length;i++)
			TitleList.addItem(new StringBuffer()
				.append(i+1)
				.append(" : ")
				.append(IndexList[i])
				.toString());

		TitleListReady=true;
		// TitleListReady is set before selecting the first item, so this selection is handled by
		// comboBoxChanged.
		TitleList.setSelectedIndex(0);
	}


	// GUI各パーツの有効化を(上書き更新時を含め)一括処理
	private void setGUIstate(
		boolean Dnd,boolean Tab,
		boolean Opt,boolean List,
		ImageIcon pic){

		// Dnd drives the drop targets and File menu, Tab drives Configure, Opt drives Default, and
		// List drives the title list; Save is enabled only when both List and Tab are true; a null
		// icon disables the button and keeps its old icon.
		if(pic==null)
			Command.setEnabled(false);
		else {
			Command.setIcon( pic );
			Command.setEnabled(true);
		}
		for(int i=0;i<DropArea.length;i++)
			DropArea[i].setActive( Dnd );

		Fmnu.setEnabled( Dnd );
		Cmnu.setEnabled( Tab );
		Dmnu.setEnabled(Opt);
		SaveItem.setEnabled( List && Tab );
		TitleList.setEnabled( List );
	}


//getter

	public Cassette getTape(){          return tape;            }
	/**
	 * Returns the 0-based selection, or -1 when the list has no selection.
	 */
	public int getTitleIdx(){           return TitleList.getSelectedIndex();    }
	public int getWaveType(){           return waveType;        }
	public boolean getWavePhase(){      return wavePhase;       }
	public int getBufferSize(){         return soundBuffer;     }
	public int getSampleRate(){         return sampleRate;      }
	public int getPlaySpeed(){          return playSpeed;       }
	public int getBaudRate(){           return baudRate;        }
}
