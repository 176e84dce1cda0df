/*
 * Provides a collapsible strip of share buttons that send a title and text to several social sites
 * or the system share sheet. The constructor adds a toggle button and six hidden buttons, each
 * tagged with a string literal that onClick matches to choose its action. Tapping the toggle or
 * the strip itself flips openI and calls open() or close(), which resize the strip and play a
 * horizontal scale animation; onAnimationEnd then shows the buttons with a fade or hides them and
 * clears the background. Share actions read the three TextViews' text at click time, so later
 * changes to those views are picked up.
 */
package ua.peltano.timeofbirth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;
import java.util.Vector;

public class ShareLayout extends LinearLayout implements View.OnClickListener,Animation.AnimationListener{
	private static int VkButtonS =0;		//<-id для списка
	private static int FaceBookS =1;		//<-id для списка
	private static int GoogleS =2;			//<-id для списка
	private static int twitterS =3;			//<-id для списка
	private static int OndoklasnikS =4;		//<-id для списка
	private Vector<ImageButton> Shares;		//<-массив с кнопками
	private Activity actv;
	/**
	 * Scale factor applied to every size and margin, such as 20 * sizeCoff for the toggle button.
	 */
	private float sizeCoff =0;
	/**
	 * One ACTION_SEND intent reused for every system share; each click replaces its EXTRA_TEXT
	 * before starting it.
	 */
	private Intent allshare =new Intent(android.content.Intent.ACTION_SEND);
	/**
	 * True while the strip is open; only changed in onClick, right after open() or close() is
	 * called.
	 */
	private boolean openI;
	private ScaleAnimation ScalAnimOpen;  //<-раскрытие
	private ScaleAnimation ScalAnimClose; //<-закрытие
	private AlphaAnimation AlphaAnim;    //<-полная альфа
	private TextView Textshara;         //<-Текст для шары
	private TextView title;         //<-Заголовок
	private TextView imgUrl;       //<-Изображение в строку Url
	public ShareLayout(Activity activ,TextView title,TextView textshara,
			TextView imgUrl, float sizeCoff) {
		super(activ);
		actv =activ;
		Textshara =textshara;
		this.title=title;
		this.imgUrl =imgUrl;
		openI =false;
		this.setOnClickListener(this);
		this.setTag("main");
		allshare.setType("text/plain");
		this.sizeCoff =sizeCoff;
		// Scales only the x axis from 0 to 1, so the strip grows sideways from its left edge while
		// its height stays the same.
		ScalAnimOpen =new ScaleAnimation(0f,1f,1f,1f);
		ScalAnimOpen.setDuration(500);
		ScalAnimOpen.setAnimationListener(this);
		
		ScalAnimClose =new ScaleAnimation(1f,0f,1f,1f);
		ScalAnimClose.setDuration(500);
		ScalAnimClose.setAnimationListener(this);
		AlphaAnim =new AlphaAnimation(0f,1f);
		AlphaAnim.setDuration(300);
		Drawable img =activ.getResources().getDrawable(R.drawable.shareimg);
		img.setAlpha(90);
		ImageButton imgbutton =new ImageButton(actv);
		imgbutton.setBackgroundDrawable(img);
		imgbutton.setLayoutParams(
				new LinearLayout.LayoutParams((int)(20*sizeCoff), (int)(20*sizeCoff)));
		// The strip is tagged "main" and this button "open/close"; onClick treats both tags as the
		// toggle.
		imgbutton.setTag("open/close");
		imgbutton.setOnClickListener(this);
		this.addView(imgbutton);
		Shares =new Vector<ImageButton>();
		Shares.add(SettingImgButton("vkButton", actv.getResources().getDrawable(R.drawable.vk_share)));
		Shares.add(SettingImgButton("facebook", actv.getResources().getDrawable(R.drawable.facebook_share)));
		Shares.add(SettingImgButton("google", actv.getResources().getDrawable(R.drawable.google_share)));
		Shares.add(SettingImgButton("twitter", actv.getResources().getDrawable(R.drawable.twitter_share)));
		Shares.add(SettingImgButton("odnokl", actv.getResources().getDrawable(R.drawable.odnoklass_share)));
		Shares.add(SettingImgButton("allshare", actv.getResources().getDrawable(R.drawable.allshare)));
		for(int i=0;i<Shares.size();i++){
			this.addView(Shares.get(i));
		}
		// Closed size is a 30 * sizeCoff square, the same width close() restores.
		this.setLayoutParams(
				new LinearLayout.LayoutParams((int)(30*sizeCoff), (int)(30*sizeCoff)));

	}
	/**
	 * Builds one share button that starts hidden and is shown only when the open animation ends.
	 */
	private ImageButton SettingImgButton(String tag,Drawable img) {
		ImageButton imgbutton =new ImageButton(actv);
		imgbutton.setBackgroundDrawable(img);
		LinearLayout.LayoutParams Lay =new LinearLayout.LayoutParams(10, LayoutParams.MATCH_PARENT);
		// Height is MATCH_PARENT, so copying it makes the width MATCH_PARENT too and the initial
		// width of 10 is discarded; the weight of 1 then shares the strip's width among the
		// buttons.
		Lay.width =Lay.height;
		Lay.weight =1.0f;
		Lay.setMargins((int)(5*sizeCoff), 
				(int)(2*sizeCoff), 
				(int)(2*sizeCoff), 
				(int)(2*sizeCoff));
		imgbutton.setLayoutParams(Lay);
		imgbutton.setTag(tag);
		imgbutton.setOnClickListener(this);
		imgbutton.setVisibility(View.GONE);
		return imgbutton;
	}
	@Override
	public void onClick(View v) {
		//------Нажата кнопка открыть/закрыть--------------
		if(v.getTag() =="open/close" || v.getTag() =="main"){
			if(openI ==false){
				open();
				openI =true;
			}else{
				close();
				openI =false;
			}
		}
		//-------Вконтакте---------------
		if(v.getTag() =="vkButton"){
			// The title and text are URL-encoded so spaces and reserved characters do not break
			// the query string.
			String tmp ="http://vk.com/share.php?url="
					+ "https://play.google.com/store/apps/details?id=ua.peltano.timeofbirth"+
							"&title="   +Uri.encode(title.getText().toString())+
							"&description=" +Uri.encode(Textshara.getText().toString())+
							"&image="+Uri.encode(imgUrl.getText().toString())+
							"&noparse=1";
			actv.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(tmp)));
		}
		//-------Facebook---------------
		if(v.getTag() =="facebook"){
			String tmp ="https://m.facebook.com/dialog/feed?"+
					"%20app_id=YOUR_FACEBOOK_APP_ID&%20link=https://play.google.com/store/apps/details?id=ua.peltano.timeofbirth" +
					"&%20picture="+Uri.encode(imgUrl.getText().toString()) +
					"&name=" + Uri.encode(title.getText().toString()) +
					"&caption= & description="+Uri.encode(Textshara.getText().toString())+
					"&redirect_uri=https://share-redirect.example/" ;
			actv.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(tmp)));
		}
		//-------Google plus---------------
		if(v.getTag() =="google"){
			try{
				String tmp;
				// Trimmed text longer than 300 characters is cut to its first 300 before encoding.
				if(Textshara.getText().toString().trim().length() >300)
					tmp ="https://m.google.com/app/plus/x/?v=compose&group=m1c&content=("+
							Uri.encode(title.getText().toString()) +")"+
							Uri.encode(Textshara.getText().toString().trim().substring(0, 300))+"..." ;				
				else
					tmp ="https://m.google.com/app/plus/x/?v=compose&group=m1c&content=("+
							Uri.encode(title.getText().toString()) +")"+
							Uri.encode(Textshara.getText().toString().trim())+"...";
				actv.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(tmp)));
			}catch(StringIndexOutOfBoundsException ewm){
				Toast.makeText(actv.getBaseContext(),actv.getResources().getString(R.string.no_load_goros), Toast.LENGTH_SHORT).show();
			}
		}
		//-------Twitter---------------
		if(v.getTag() =="twitter"){
			try{
				String tmp;
				// Text over 300 characters is cut to 80 so the tweet stays short; shorter text is
				// sent whole.
				if(Textshara.getText().toString().trim().length() >300)
					tmp ="http://twitter.com/intent/tweet?source=sharethiscom"+
							"&text=("+Uri.encode(title.getText().toString()) +")"+
							Uri.encode(Textshara.getText().toString().trim().substring(0, 80))+
							"...https://play.google.com/store/apps/details?id=ua.peltano.timeofbirth";
				else
					tmp ="http://twitter.com/intent/tweet?source=sharethiscom" +
							"&text=(" +Uri.encode(title.getText().toString()) +")"+
							Uri.encode(Textshara.getText().toString().trim()) +
							"...https://play.google.com/store/apps/details?id=ua.peltano.timeofbirth";
				actv.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(tmp)));
			}catch(StringIndexOutOfBoundsException ewm){
				Toast.makeText(actv.getBaseContext(),actv.getResources().getString(R.string.no_load_goros), Toast.LENGTH_SHORT).show();
			}

		}
		//-------Одноклассники---------------
		if(v.getTag() =="odnokl"){
			String tmp ="http://www.odnoklassniki.ru/dk?st.cmd=addShare&st.s=1" +
					"&st.comments=(" + Uri.encode(title.getText().toString()) +")"+
					Uri.encode(Textshara.getText().toString().trim())+
					"&st._surl=https://play.google.com/store/apps/details?id=ua.peltano.timeofbirth";
			actv.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(tmp)));
		}
		//--------All shares button--------------
		if(v.getTag() =="allshare"){
			// The title is wrapped in parentheses ahead of the trimmed text and the store link.
			this.allshare.putExtra(Intent.EXTRA_TEXT, "("+title.getText().toString() +")"+
					Textshara.getText().toString().trim()+
					" https://play.google.com/store/apps/details?id=ua.peltano.timeofbirth");
			actv.startActivity(allshare);
		}
	}
	//-----Открыть шары--
	private void open() {
		this.setBackgroundColor(Color.parseColor("#99ffffff"));
		// Width grows to fit every button: with six buttons it is (6 * 33 + 20) * sizeCoff = 218 *
		// sizeCoff.
		this.getLayoutParams().width =(int)((Shares.size()*33 +20)*sizeCoff);
		this.startAnimation(ScalAnimOpen);
	}
	//---Закрыть шары-------
	private void close(){
		// The width drops at once while the animation plays; the buttons stay visible until
		// onAnimationEnd hides them.
		this.startAnimation(ScalAnimClose);
		this.getLayoutParams().width =(int)(30*sizeCoff);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Animations are matched by identity against the two scale animations; the alpha animation
		// matches neither branch.
		if(animation ==ScalAnimClose){
			for(int i=0;i<Shares.size();i++){
				this.Shares.get(i).setVisibility(View.GONE);
			}
			this.setBackgroundColor(Color.TRANSPARENT);
		}
		if(animation ==ScalAnimOpen){
			for(int i=0;i<Shares.size();i++){
				this.Shares.get(i).setVisibility(View.VISIBLE);
				// All buttons share one alpha animation, so they fade in together over 300 ms.
				this.Shares.get(i).startAnimation(AlphaAnim);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	/**
	 * Returns a random id from 1000 to 10999, since nextInt(10000) yields 0 to 9999, drawing again
	 * until no view in this hierarchy has that id.
	 */
	private int getIdGen() {
		Random ran =new Random();
		int id =ran.nextInt(10000)+1000;
		while(findViewById(id) !=null){
			id =ran.nextInt(10000)+1000;
		}
		return id;
	}
}
