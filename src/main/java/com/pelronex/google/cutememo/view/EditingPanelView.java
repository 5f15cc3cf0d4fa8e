/*
 * Builds the note-editing panel: six tab buttons sit over one content area, and that area's
 * children are torn down and reinflated each time the selected tab changes. setUp stores the
 * caller's listeners, FragmentManager and MemoModel, then opens the font tab. The panels read that
 * model to seed their controls and pass user input straight to those listeners, so this view
 * changes no note data itself. The background-theme and sticker tabs page GridFragments through a
 * FragmentStatePagerAdapter. Public setters such as setDueDate, setIsAlarm, setTextAlignmentIcon
 * and the background seek-bar painters look their views up in the current content, so they only
 * take effect while the matching tab is shown.
 */
package com.pelronex.google.cutememo.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.adapter.NoteEditingPanelTagAdapter;
import com.pelronex.google.cutememo.fragment.GridFragment;
import com.pelronex.google.cutememo.helper.ColorCalculationHelper;
import com.pelronex.google.cutememo.listener.OnGridViewPagerItemClickedListener;
import com.pelronex.google.cutememo.model.EvernoteTagModel;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.other.AlphaGradient;
import com.pelronex.google.cutememo.other.BackgroundColorGradient;
import com.pelronex.google.cutememo.other.BlackWhiteGradient;
import com.pelronex.google.cutememo.other.Utilities;
import com.viewpagerindicator.PageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EditingPanelView extends RelativeLayout {

	/* Tab ボタン */
	private static final int[] tabButtonArray = {R.id.note_editing_button_font
			, R.id.note_editing_button_background_color, R.id.note_editing_button_background_theme, R.id.note_editing_button_sticker
			, R.id.note_editing_button_tag, R.id.note_editing_button_due_date};

	/* コンポネント */
	/** タグの GridView にセットする Adapter **/
	private NoteEditingPanelTagAdapter _noteEditingPanelTagAdapter;
	/** BackgroundColorのalphaのSeekBar **/
	private SeekBar _backgroundColorAlphaSeekBar;
	/** BackgroundColorのblack_whiteのSeekBar **/
	private SeekBar _backgroundColorBlackWhiteSeekBar;

	/* 値 */
	/** 現在の EditView を持つ MemoModel **/
	private MemoModel _memoModel;
	/** 現在選択され表示されている Tab の ID **/
	private int nowTab = 0;
	/** データ記録用タグ一覧リスト **/
	private ArrayList<EvernoteTagModel> _evernoteTagModelArrayList;

	/* リスナー */
	/** FontButton が押された時のリスナー **/
	private OnClickListener _onFontButtonClicked;
	/** SeekBarChange の変化があった時のリスナー **/
	private SeekBar.OnSeekBarChangeListener _onSeekBarChangeListener;
	/** GridViewPager の GridView の item が押された時のリスナー **/
	private OnGridViewPagerItemClickedListener _onGridViewPagerItemClickedListener;
	/** due date ボタンが押された時のリスナー **/
	private OnClickListener _onDueDateButtonClickedListener;
	/** tag ボタンが押された時のリスナー **/
	private AdapterView.OnItemClickListener _onTagClickedListener;
	/** トランザクションを行う FragmentManager **/
	private FragmentManager _fragmentManager;

	/** Tab ボタンを押した時のリスナー **/
	private OnClickListener _onTabButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The clicked view is one of the tabButtonArray buttons, so its id is also the key
			// that changeToTab switches on.
			changeToTab(view.getId());
		}
	};

	/* コンストラクタ */
	public EditingPanelView(Context context) {
		super(context);
		// Each constructor ends in init, so the layout and tab listeners exist however the view is
		// created; the listeners and the model arrive only later, through setUp.
		init();
	}
	public EditingPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public EditingPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * 初期設定
	 */
	public void init(){
		// With this view as root, the layout is attached as its children, so later findViewById
		// calls on this reach the tab buttons and the content area.
		View view = inflate(getContext(), R.layout.note_editing_panel_layout, this);

		for(int buttonRes : tabButtonArray){
			ImageButton button = (ImageButton) view.findViewById(buttonRes);
			// One shared listener serves every tab, and the button's own id tells changeToTab
			// which panel to build.
			button.setOnClickListener(_onTabButtonClickListener);
		}
	}

	/**
	 * Must run before the tag and due-date tabs are opened, because those panels read _memoModel
	 * without a null check.
	 */
	public void setUp(OnClickListener onFontButtonClicked, SeekBar.OnSeekBarChangeListener onSeekBarChangeListener
			,OnGridViewPagerItemClickedListener onGridViewPagerItemClickedListener
			, OnClickListener onDueDateButtonClickedListener, AdapterView.OnItemClickListener onTagClickedListener
			, FragmentManager fragmentManager, MemoModel memoModel){
		_onFontButtonClicked = onFontButtonClicked;
		_onSeekBarChangeListener = onSeekBarChangeListener;
		_onGridViewPagerItemClickedListener = onGridViewPagerItemClickedListener;
		_onDueDateButtonClickedListener = onDueDateButtonClickedListener;
		_onTagClickedListener = onTagClickedListener;
		_fragmentManager = fragmentManager;
		_memoModel = memoModel;
		// Until the tag panel is first built, this field points at the model's own list;
		// setTagPanel then replaces it with a copy.
		_evernoteTagModelArrayList = _memoModel.getTagModelArrayList();
		// nowTab starts at 0, which no resource id equals, so this first call always builds the
		// font panel.
		changeToTab(R.id.note_editing_button_font);
	}


	/**
	 * 現在選択されている Tab を引数にセットする.
	 * 引数に応じて, content部分にpanelを表示する.
	 * @param res tab に位置する button の resource id
	 */
	public void changeToTab(int res){
		// Tapping the tab that is already selected does nothing, so its panel is kept as it is.
		if(nowTab != res){
			nowTab = res;

			LinearLayout content = ((LinearLayout)findViewById(R.id.note_editing_tab_content));
			if(content == null){
				Log.e("CUTE_MEMO", "Cannot find Content layout");
			}else {
				//中身の削除
				// A pager's pages are fragments: its adapter is taken off first, which removes
				// them from the FragmentManager along with the views.
				for (int pagerId : new int[]{R.id.note_editing_panel_background_view_pager, R.id.note_editing_panel_sticker_view_pager}) {
					ViewPager pager = (ViewPager) content.findViewById(pagerId);
					if (pager != null) {
						pager.setAdapter(null);
					}
				}
				// The InLayout variant removes the children without requesting a layout pass; the
				// addView of the new panel below requests one.
				content.removeAllViewsInLayout();

				//tabの情報も更新させる.
				removeTabBackground();
				// All buttons are cleared first, so only one button ever carries the selected
				// colour.
				setTabSelectedBackground(res);
				// Drops the background-colour seek bars of the panel just removed, so the public
				// seek-bar painters become no-ops until setBackgroundColorPanel assigns them
				// again. This must run before the switch, or it would wipe the new bars.
				removeNotNeededAddress();
				//tab に合わせて中のパネルを変更させる.
				switch (res) {
					case R.id.note_editing_button_font:
						setFontPanel(content); break;
					case R.id.note_editing_button_background_color :
						setBackgroundColorPanel(content); break;
					case R.id.note_editing_button_background_theme :
						setBackgroundThemePanel(content); break;
					case R.id.note_editing_button_sticker :
						setStickerPanel(content); break;
					case R.id.note_editing_button_tag :
						setTagPanel(content); break;
					case R.id.note_editing_button_due_date :
						setDueDatePanel(content); break;
				}
			}
		}
	}

	/**
	 * タブの背景色を全て削除する.
	 */
	private void removeTabBackground(){
		for(int res : tabButtonArray) {
			findViewById(res).setBackgroundColor(0x00000000);
		}
	}

	/**
	 * Tab の背景色を選択されたことを表すものに変更する.
	 * @param res 変更対象の tabButton の resource Id
	 */
	private void setTabSelectedBackground(int res){
		findViewById(res).setBackgroundColor(getContext().getResources().getColor(R.color.cute_memo_edit_panel_tab_selected_color));
	}

	/**
	 * Editing Panel の content 部分を font 用のパネルに変更する.
	 * @param content content 部分の layout_view
	 */
	private void setFontPanel(LinearLayout content){
		//先にcontentに追加する.
		View panelView = LayoutInflater.from(getContext()).inflate(R.layout.note_editing_panel_font, content, false);
		// Attaching before the lookups matters for helpers that search from this view, such as
		// setTextAlignmentIcon at the end of this method.
		content.addView(panelView);

		SeekBar fontSize = (SeekBar)panelView.findViewById(R.id.note_editing_panel_font_size);
		SeekBar fontColor = (SeekBar)panelView.findViewById(R.id.note_editing_panel_font_color);

		if(_memoModel != null) {
			// Progress is set before the listener is attached at the lines below. The initial
			// values therefore do not reach _onSeekBarChangeListener as if they were edits. Sizes
			// start at 5, as the listener reads them.
			fontSize.setProgress(_memoModel.getFontSize() - 5);
			// ColorCalculationHelper maps the stored font colour back to a position on the
			// font-colour bar.
			fontColor.setProgress(ColorCalculationHelper.calculateFontColorProgress(_memoModel.getFontColor()));
		}

		fontSize.setOnSeekBarChangeListener(_onSeekBarChangeListener);
		fontColor.setOnSeekBarChangeListener(_onSeekBarChangeListener);


		// The size bar only gets the split-track tweak; initiateSeekBar does the same for the
		// colour bar, so both bars end up alike.
		setThumbSplitTrackFalse(fontSize);
		initiateSeekBar(fontColor);

		int[] buttonArray = {R.id.note_editing_panel_font_button_bold, R.id.note_editing_panel_font_button_italic
				, R.id.note_editing_panel_font_button_underline, R.id.note_editing_panel_font_button_alignment};
		//全ての button に関して_onFontButtonClickedを設定する.
		for(int buttonRes : buttonArray){
			ImageButton button = (ImageButton)panelView.findViewById(buttonRes);
			// The four style buttons share one listener, and the clicked view is the only thing
			// that tells them apart.
			button.setOnClickListener(_onFontButtonClicked);
		}

		// This reads _memoModel outside the null check above, so the font tab needs a model. The
		// alignment button is found from this view, which works because the panel was attached
		// first.
		setTextAlignmentIcon(_memoModel.getTextAlignment());
	}

	/**
	 * side_panel の content 部分を background_color 用のパネルへ変更する
	 * @param content
	 */
	private void setBackgroundColorPanel(LinearLayout content){
		//先にcontentに追加する.
		View panelView = LayoutInflater.from(getContext()).inflate(R.layout.note_editing_panel_background_color, content, false);
		content.addView(panelView);

		//rainbow-like seekBar
		SeekBar rainbow = (SeekBar)panelView.findViewById(R.id.note_editing_panel_background_color_color);
		//alpha seekBar(透明度のvalueを整数で表すseekbar)
		_backgroundColorAlphaSeekBar = (SeekBar)panelView.findViewById(R.id.note_editing_panel_background_color_alpha);
		//black_white seekBar (bright-like seekBar)
		_backgroundColorBlackWhiteSeekBar = (SeekBar)panelView.findViewById(R.id.note_editing_panel_background_color_black_white);

		// A missing model is replaced with a default one and kept in the field, so tabs opened
		// after this one see the same defaults.
		if(_memoModel == null){
			_memoModel = new MemoModel();
		}

		// Progress is set before the listeners are attached below, so the stored values are not
		// reported back as edits.
		rainbow.setProgress(ColorCalculationHelper.calculateBackgroundColorProgress(_memoModel.getBackgroundColor()));
		// The rainbow bar gets a fixed hue gradient, while the other two bars are repainted from
		// the current colour by the helpers below.
		rainbow.setProgressDrawable(new BackgroundColorGradient());

		_backgroundColorBlackWhiteSeekBar.setProgress(_memoModel.getBackgroundColorBlackWhite());
		// Repaints the brightness track for the current colour; the field was assigned just above,
		// so the null check inside passes.
		setBackgroundColorBlackWhiteSeekBar(_memoModel.getBackgroundColor());

		// The bar runs opposite to the stored alpha: an opaque 255 shows as progress 0, and an
		// alpha of 55 shows as 200. A progress value read back from this bar therefore maps to
		// alpha as 255 minus progress.
		_backgroundColorAlphaSeekBar.setProgress(255 - _memoModel.getBackgroundColorAlpha());

		setBackgroundColorAlphaSeekBar(_memoModel.getBackgroundColor());


		rainbow.setOnSeekBarChangeListener(_onSeekBarChangeListener);
		_backgroundColorAlphaSeekBar.setOnSeekBarChangeListener(_onSeekBarChangeListener);
		_backgroundColorBlackWhiteSeekBar.setOnSeekBarChangeListener(_onSeekBarChangeListener);

		initiateSeekBar(rainbow);
		initiateSeekBar(_backgroundColorAlphaSeekBar);
		initiateSeekBar(_backgroundColorBlackWhiteSeekBar);
	}

	/**
	 * side_panel の content 部分を background_theme 用のパネルへ変更する.
	 * ここでgridViewの中身に各gridカテゴリ毎のgridFragmentを追加する.
	 * @param content content 部分の layout_view
	 */
	private void setBackgroundThemePanel(LinearLayout content) {
		//先にcontentに追加する.
		View panelView = LayoutInflater.from(getContext()).inflate(R.layout.note_editing_panel_background_theme, content, false);
		content.addView(panelView);
		ViewPager viewPager = (ViewPager) panelView.findViewById(R.id.note_editing_panel_background_view_pager);
		PageIndicator pageIndicator = (PageIndicator) panelView.findViewById(R.id.note_editing_panel_background_page_indicator);

		ArrayList<ArrayList<Integer>> backgroundListArrayList = Utilities.getAllFragmentDividedBackground();

		// Without a FragmentManager no adapter is set, so the pager stays empty and the indicator
		// is left unbound.
		if (_fragmentManager != null) {
			// Grid type 1 marks background pages and 0 marks sticker pages; GridFragment receives
			// it through makeGridFragment.
			PageAdapter pageAdapter = new PageAdapter(_fragmentManager, backgroundListArrayList, 1);
			viewPager.setAdapter(pageAdapter);

			// The indicator is bound only once the pager has an adapter to count pages from.
			pageIndicator.setViewPager(viewPager);
		}
	}

	/**
	 * side_panel の content 部分を sticker 用のパネルへ変更する.
	 * ここでgridViewの中身に各gridカテゴリ毎のgridFragmentを追加する.
	 * @param content content 部分の layout_view
	 */
	private void setStickerPanel(LinearLayout content){
		//先にcontentに追加する.
		View panelView = LayoutInflater.from(getContext()).inflate(R.layout.note_editing_panel_sticker, content, false);
		content.addView(panelView);
		ViewPager viewPager = (ViewPager)panelView.findViewById(R.id.note_editing_panel_sticker_view_pager);
		PageIndicator pageIndicator = (PageIndicator)panelView.findViewById(R.id.note_editing_panel_sticker_page_indicator);

		ArrayList<ArrayList<Integer>> stickerListArrayList = Utilities.getAllFragmentDividedSticker();

		if(_fragmentManager != null){
			// Same paging as the theme tab, with grid type 0 for stickers.
			PageAdapter pageAdapter = new PageAdapter(_fragmentManager, stickerListArrayList, 0);
			viewPager.setAdapter(pageAdapter);

			pageIndicator.setViewPager(viewPager);
		}
	}

	/**
	 * Side-panel の content を tag_panel に変える.
	 * @param content to place the panel in
	 */
	private void setTagPanel(LinearLayout content){
		//先にcontentに追加する.
		View panelView = LayoutInflater.from(getContext()).inflate(R.layout.note_editing_panel_tag, content, false);
		content.addView(panelView);

		//リストのコピーを作る.
		_evernoteTagModelArrayList = new ArrayList<>();
		// The model's list is only read here; its entries go into a new list, so the placeholder
		// added at index 0 never reaches the model.
		ArrayList<EvernoteTagModel> evernoteTagModelArrayList = _memoModel.getTagModelArrayList();
		//空のリストにアイコン用の EvernoteTagModel を先頭に追加した後, タグ一覧を追加する
		_evernoteTagModelArrayList.add(0, new EvernoteTagModel());
		// Index 0 now holds the placeholder and index 1 holds the model's first tag, so every tag
		// sits one place later than in the model's list.
		_evernoteTagModelArrayList.addAll(evernoteTagModelArrayList);

		//設定したEvernoteTagModelArrayListをもとにアダプタを作っていく
		GridView gridView = (GridView)findViewById(R.id.note_editing_panel_tag_grid_view);
		// setEvernoteTagModelArrayList later refills this same list in place and then notifies
		// this adapter.
		_noteEditingPanelTagAdapter = new NoteEditingPanelTagAdapter(getContext(), R.layout.note_editing_panel_tag_cell, _evernoteTagModelArrayList);
		gridView.setAdapter(_noteEditingPanelTagAdapter);

		gridView.setOnItemClickListener(_onTagClickedListener);
	}

	/**
	 * Side-panel の content を due_date_panel に変えるメソッド
	 * @param content to set the views in
	 */
	private void setDueDatePanel(LinearLayout content){
		//先にcontentに追加する.
		View panelView = LayoutInflater.from(getContext()).inflate(R.layout.note_editing_panel_due_date, content, false);
		// The panel is attached before setDueDate and setIsAlarm run, because both find their
		// views from this view rather than from panelView.
		content.addView(panelView);

        /* 各コンポネント */
		TextView due_date_button = (TextView)panelView.findViewById(R.id.edit_panel_due_date_no_due_date_button);
		ImageButton alarm_button = (ImageButton)panelView.findViewById(R.id.edit_panel_due_date_alarm_button);
		TextView change_date_button = (TextView)panelView.findViewById(R.id.edit_panel_due_date_change_button);
        /* ここまで **/

		String dateString = _memoModel.getDueDate();

		// An empty or unparsable date string shows the no-due-date state.
		setDueDate(dateString);

		setIsAlarm(_memoModel.isAlarm());

		// One listener serves all three buttons, as with the font style buttons.
		due_date_button.setOnClickListener(_onDueDateButtonClickedListener);
		alarm_button.setOnClickListener(_onDueDateButtonClickedListener);
		change_date_button.setOnClickListener(_onDueDateButtonClickedListener);
	}

	/**
	 * side panel の各パネルで使い分ける addressを初期化する.
	 * (いちいち consructなどで初期化はせず、必要になったら参照するという形)
	 */
	private void removeNotNeededAddress(){
		// Only these two fields are repainted from outside, through the public
		// setBackgroundColor*SeekBar methods, so only they need clearing when their panel goes
		// away.
		_backgroundColorAlphaSeekBar = null;
		_backgroundColorBlackWhiteSeekBar = null;
	}

	/**
	 * backgroundColorBlackWhiteのdrawableを変更させる.
	 * @param color currentColor
	 */
	public void setBackgroundColorBlackWhiteSeekBar(int color){
		// A no-op unless the background-colour tab is showing, because changeToTab clears this
		// field for every other tab.
		if(_backgroundColorBlackWhiteSeekBar != null) {
			Drawable background = _backgroundColorBlackWhiteSeekBar.getProgressDrawable();
			if (background != null) {
				// The old drawable's bounds go onto the new one, so it draws at the track's size
				// at once rather than with empty bounds until the next layout.
				Rect bounds = background.getBounds();
				BlackWhiteGradient blackWhiteGradient = new BlackWhiteGradient(color);
				_backgroundColorBlackWhiteSeekBar.setProgressDrawable(blackWhiteGradient);
				_backgroundColorBlackWhiteSeekBar.getProgressDrawable().setBounds(bounds);
			}
		}
	}

	/**
	 * backgroundColorAlphaのdrawableを変更させる.
	 * @param color currentColor
	 */
	public void setBackgroundColorAlphaSeekBar(int color){
		// Same null rule and bounds hand-over as the black-white bar, but with an alpha gradient
		// of the given colour.
		if(_backgroundColorAlphaSeekBar != null) {
			Drawable background = _backgroundColorAlphaSeekBar.getProgressDrawable();
			if (background != null) {
				Rect bounds = background.getBounds();
				AlphaGradient alphaGradient = new AlphaGradient(color);
				_backgroundColorAlphaSeekBar.setProgressDrawable(alphaGradient);
				_backgroundColorAlphaSeekBar.getProgressDrawable().setBounds(bounds);
			}
		}
	}

	/**
	 * text alignment に合わせたicon表記に変えていく.
	 */
	public void setTextAlignmentIcon(MemoModel.TEXT_ALIGNMENT textAlignment){
		// Found from this view, so this is only valid while the font panel is in the content; a
		// value with no case below leaves the icon as it is.
		ImageButton imageButton = (ImageButton)findViewById(R.id.note_editing_panel_font_button_alignment);
		switch(textAlignment){
			case LEFT:
				imageButton.setImageResource(R.drawable.edit_button_text_align_left);
				break;
			case CENTER:
				imageButton.setImageResource(R.drawable.edit_button_text_align_center);
				break;
			case RIGHT:
				imageButton.setImageResource(R.drawable.edit_button_text_align_right);
				break;
		}
	}

	/**
	 * Editのpanelのgridのpageに合わせたGridViewFragmentを作っていくクラス.
	 */
	private class PageAdapter extends FragmentStatePagerAdapter {
		/**
		 * One inner list per page; each inner list is the item list handed to that page's
		 * GridFragment.
		 */
		private ArrayList<ArrayList<Integer>> resourcesArrayLists;
		private int gridType;

		public PageAdapter (FragmentManager fm, ArrayList<ArrayList<Integer>> arrayList, int gridType){
			super(fm);
			this.resourcesArrayLists = arrayList;
			this.gridType = gridType;
		}

		@Override
		public Fragment getItem(int position){
			// FragmentStatePagerAdapter calls this when a page is needed, so each call builds a
			// fresh GridFragment for that position.
			return makeGridFragment(position, resourcesArrayLists.get(position), gridType);
		}

		@Override
		public int getCount(){
			// The page count equals the number of inner lists; an empty outer list gives a pager
			// with no pages.
			return resourcesArrayLists.size();
		}

	}

	/**
	 * GridViewPager の 1 ページ分の Fragment を作っていく.
	 * @param page display する page の data
	 * @param imageList 中身のデータのリスト
	 * @param gridType background か sticker か.
	 * @return 1 ページ分の fragment
	 */
	public GridFragment makeGridFragment(int page, ArrayList<Integer> imageList, int gridType){
		// The fragment is configured through setters rather than arguments, and it gets the
		// grid-click listener held at the time the page is built.
		GridFragment gridFragment = new GridFragment();

		gridFragment.setGridItem(imageList);
		gridFragment.setOnGridViewPagerItemClickedListener(_onGridViewPagerItemClickedListener);
		gridFragment.setGridType(gridType);
		gridFragment.setPage(page);
		return gridFragment;
	}


	/**
	 * Set the seekBar visualization aspect
	 * @param seekBar seekBar to set up
	 */
	private void initiateSeekBar(SeekBar seekBar) {
		setThumbSplitTrackFalse(seekBar);
	}

	/**
	 * API 21以上で, setSplitTrack(false)が使えるので, 使う部分.
	 * @param seekBar SeekBar to set the track to false
	 */
	private void setThumbSplitTrackFalse(SeekBar seekBar){
		// setSplitTrack exists from API 21 on; on older devices the call is skipped and the bar
		// keeps its default track.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			seekBar.setSplitTrack(false);
		}
	}

	/**
	 * 端末の横幅に合わせて setSeekBarの長さを変えていく
	 * @param seekBar
	 */
	private void setSeekBarWidth(SeekBar seekBar){

		Drawable progressBarImage = ContextCompat.getDrawable(getContext(), R.drawable.edit_panel_font_color_background);
		//drawable の intrinsicWidth
		int progressWidth = progressBarImage.getIntrinsicWidth();

		// measure(0, 0) passes UNSPECIFIED specs, so the result is this view's own desired width
		// rather than the width its parent will give it.
		this.measure(0, 0);
		int actualWidth = this.getMeasuredWidth();

		// With no width there is nothing to centre against, so the padding is left alone.
		if(actualWidth == 0){
			return;
		}

		int margin = getContext().getResources().getDimensionPixelSize(R.dimen.margin);

		// Centres a track as wide as the drawable. With a view 1080 px wide, an 800 px drawable
		// and a 16 px margin, the padding is (1080 - 800) / 2 - 32 = 108 on each side.
		int padding = (actualWidth - progressWidth)/2 - margin * 2;

		seekBar.setPadding(padding, 0, padding, 0);
	}

	/**
	 * 実際のサイズ表記に合わせて fontSize用のSeekBarの長さを変える.
	 * @param seekBar fontSize用のSeekBar
	 *
	 */
	private void setFontSizeSeekBarWidth(SeekBar seekBar){

		// Same centring as setSeekBarWidth, measured against the font-size background drawable.
		Drawable progressBarImage = ContextCompat.getDrawable(getContext(), R.drawable.edit_size_bg_0);
		//drawable の intrinsicWidth
		int progressWidth = progressBarImage.getIntrinsicWidth();

		this.measure(0, 0);
		int actualWidth = this.getMeasuredWidth();

		if(actualWidth == 0){
			return;
		}

		int margin = getContext().getResources().getDimensionPixelSize(R.dimen.margin);

		int padding = (actualWidth - progressWidth)/2 - margin * 2;
		Log.i("CUTE_MEMO", "padding = " + padding);
		seekBar.setPadding(padding, 0, padding, 0);
	}

	/**
	 * due_date を text 表記でセットするメソッド
	 * @param dueDate
	 */
	public void setDueDate(String dueDate){
		// These views belong to the due-date panel, so this method needs that tab to be showing.
		TextView due_date_date_text = (TextView)findViewById(R.id.edit_panel_due_date_date_text);
		TextView change_due_date_button = (TextView)findViewById(R.id.edit_panel_due_date_change_button);
		TextView due_date_button = (TextView)findViewById(R.id.edit_panel_due_date_no_due_date_button);

		// An empty string means no due date: the date text says so, the change button is hidden,
		// and the other button offers to set a date.
		if(dueDate.isEmpty()) {
			due_date_date_text.setText(R.string.edit_panel_due_date_no_due_date);
			change_due_date_button.setVisibility(View.INVISIBLE);
			due_date_button.setText(R.string.edit_panel_due_date_set_due_date);
		}else{
			//文字列→Date→文字列
			SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date;
			try{
				// Stored dates use the 24-hour form yyyy-MM-dd HH:mm:ss. SimpleDateFormat uses the
				// device's default locale and time zone here and in the display formats below.
				date = storedFormat.parse(dueDate);
			}catch(Exception e){
				// A string that does not parse is shown exactly like no due date.
				due_date_date_text.setText(R.string.edit_panel_due_date_no_due_date);
				change_due_date_button.setVisibility(View.INVISIBLE);
				due_date_button.setText(R.string.edit_panel_due_date_set_due_date);
				return;
			}

			// Day-first short date for the label.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			String dateString = dateFormat.format(date);
			due_date_date_text.setText(dateString);
			change_due_date_button.setVisibility(View.VISIBLE);

			// hh with aa gives a 12-hour clock plus an AM/PM marker, unlike the 24-hour stored
			// form.
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd hh:mmaa");
			dateString = dateTimeFormat.format(date);
			change_due_date_button.setText(dateString);
			// With a date set, this button switches to the no-due-date text, the reverse of the
			// empty case.
			due_date_button.setText(R.string.edit_panel_due_date_no_due_date);
		}
	}

	/**
	 * Set the Image of the alarm to on/off according to isAlarm
	 * @param isAlarm check whether alarm is on or off
	 */
	public void setIsAlarm(boolean isAlarm){
		int drawableId;
		if(isAlarm){
			drawableId = R.drawable.edit_panel_due_date_alarm_on;
		}else{
			drawableId = R.drawable.edit_panel_due_date_alarm_off;
		}

		// Found from this view, so the due-date panel must be showing.
		ImageButton alarm_button = (ImageButton)findViewById(R.id.edit_panel_due_date_alarm_button);
		alarm_button.setImageResource(drawableId);
	}

	/**
	 * EvernoteTagModelArrayList をセットして中身のEvernoteTagModelArrayListを作り替える
	 * @param evernoteTagModelArrayList 中身に今取得したデータ一覧をセットする.
	 */
	public void setEvernoteTagModelArrayList(ArrayList<EvernoteTagModel> evernoteTagModelArrayList){
		// Before the tag panel is first built there is no adapter, and the list may still be the
		// model's own, so nothing is touched.
		if(_noteEditingPanelTagAdapter != null) {
			//中身が変わったのだから, ArrayList もclear, add
			_evernoteTagModelArrayList.clear();
			// The placeholder goes back to index 0, so the list keeps the same layout as in
			// setTagPanel.
			_evernoteTagModelArrayList.add(new EvernoteTagModel());
			_evernoteTagModelArrayList.addAll(evernoteTagModelArrayList);
			_noteEditingPanelTagAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * editingPanelの削除を行うViewのvisibility状態をセットする.
	 * @param isShow if true then visible if not then gone
     */
	public void setDeleteView(boolean isShow){
		// Found from this view; GONE rather than INVISIBLE, so a hidden delete view takes no
		// space.
		ImageView deleteImageView = (ImageView)findViewById(R.id.note_editing_panel_delete_view);
		deleteImageView.setVisibility(isShow ? VISIBLE : GONE);
	}
}
