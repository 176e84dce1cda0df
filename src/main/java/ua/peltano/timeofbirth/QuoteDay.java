/*
 * Builds a card that shows a daily quote and its author, fetched from a web page in the
 * background. The constructor lays out the quote and author TextViews with placeholder text, a
 * bottom-aligned title and a ShareLayout wired to those two views, then starts ParsQuoteDay. That
 * task shows a loading animation, cleans the locale's page with HtmlCleaner and pulls the quote
 * and author out by XPath, trying a second site when the first fetch or text read fails. Failure
 * paths that call publishProgress swap in a no-connection message and a toast; onPostExecute then
 * writes whatever text the task holds into the views with a fade-in.
 */
package ua.peltano.timeofbirth;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.IllegalCharsetNameException;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class QuoteDay extends FrameLayout{
	private TextView text;
	private TextView autor;
	private Context context;
	private TextView title;
	/**
	 * Scaled density of the display, used to turn density-independent sizes into pixels for
	 * padding and the shadow radius.
	 */
	private float dimens;
	/**
	 * Alias for this card, so the inner task can add and remove the loading view on it.
	 */
	private FrameLayout main = this;
	/**
	 * Drawable id for the loading animation; it is read only when a task's onPreExecute runs.
	 */
	private int IDDrawableLoding;
	public QuoteDay(Context context,Activity actv) {
		super(context);
		this.context =context;
		text =new TextView(context);
		autor =new TextView(context);
		IDDrawableLoding =R.drawable.loding;
		dimens =this.context.getResources().getDisplayMetrics().scaledDensity;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
		setBackgroundResource(R.drawable.life_averg);
		LinearLayout text_l = new LinearLayout(context);
		text_l.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		text_l.setOrientation(LinearLayout.VERTICAL);
		this.addView(text_l);
		// The six leading spaces indent the first line, the same indent onPostExecute puts before
		// the fetched quote.
		text.setText("      "+ context.getResources().getString(R.string.re_tabl_loadt));
		text.setTextColor(context.getResources().getColor(R.color.youdate));
		text.setBackgroundColor(Color.parseColor("#20ffffff"));
		// Padding in pixels; for example, a scaled density of 2.0 gives 5 * 2.0 = 10 px on every
		// side.
		int pading =(int) (5*dimens);
		text.setPadding(pading, pading, pading, pading);
		autor.setText("...");
		autor.setTextColor(context.getResources().getColor(R.color.youdate));
		autor.setShadowLayer(2*dimens,0,0,Color.BLACK);
		autor.setGravity(Gravity.RIGHT);
		autor.setPadding(0,0,(int)(20*dimens),0);
		text_l.addView(text);
		text_l.addView(autor);
		title =new TextView(context);
		title.setText("->"+ context.getResources().getString(R.string.re_tabl_life_quoteday));
		title.setTextColor(context.getResources().getColor(R.color.youdate));
		// The title is as tall as the card with bottom gravity, so its text sits along the card's
		// bottom edge beneath the quote block.
		FrameLayout.LayoutParams tmpa =new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
				FrameLayout.LayoutParams.MATCH_PARENT);
		tmpa.gravity =Gravity.BOTTOM;
		title.setLayoutParams(tmpa);
		title.setGravity(Gravity.BOTTOM);
		this.addView(title);
		TextView tmp =new TextView(context);
		tmp.setText("");
		// The author view is passed as the share title and the quote view as the share body; tmp
		// has empty text, so the image parameter of the share links is empty.
		this.addView(new ShareLayout(actv,autor,text,tmp,context.getResources().getDimension(R.dimen.share)));
		// AsyncTask.execute runs onPreExecute at once on the calling thread, so the loading
		// drawable and locale are fixed here, before SetThems can change them.
		new ParsQuoteDay().execute();
	}
	/**
	 * getTextSize returns pixels, so setting the size in COMPLEX_UNIT_PX adds fondsize pixels: a
	 * 42 px quote with fondsize 3 becomes 45 px, and a negative value shrinks it.
	 */
	public void setTextSizeUp(int fondsize){
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				text.getTextSize()+fondsize);
		autor.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				autor.getTextSize()+fondsize);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				title.getTextSize()+fondsize);
	}
	class ParsQuoteDay extends AsyncTask<Void, Void, Void>{
		private LoadingBar lodinganim;
		/**
		 * Holds the node last matched by XPath, reused for the quote node and then the author
		 * node.
		 */
		private TagNode cNode;
		private TagNode html;
		/**
		 * Holds the author XPath until the lookup succeeds, then the author text itself;
		 * onPostExecute shows whatever it holds.
		 */
		private String autorX;
		/**
		 * Holds the quote XPath until the lookup succeeds, then the quote text, which
		 * onPostExecute parses as HTML.
		 */
		private String textX;
		private String url;
		/**
		 * Evaluated when the task object is created, so the language is the one in effect when the
		 * card was constructed.
		 */
		private String localeName = 
				context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
		private String ruCode ="ru";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			int size_loding =(int)context.getResources().getDimension(R.dimen.lodingImg);
			// The loading view is a square whose side comes from the lodingImg dimension.
			lodinganim =new LoadingBar(context, context.getResources().getDrawable(IDDrawableLoding), size_loding, size_loding);
			// Picks the Russian page when the locale's language is "ru"; every other locale gets
			// the English page.
			if(localeName.hashCode() ==ruCode.hashCode()){
				url ="http://quotes.example/quoteday/ru-quoteday.html";
				textX ="//div[@id='text']";
				autorX ="//div[@id='autor']";
			}
			else{
				url ="http://quotes.example/quoteday/en-quoteday.html";
				textX ="//div[@id='text']";
				autorX ="//div[@id='autor']";
			}
			// The loading view is added on top of the card's content and removed again in
			// onPostExecute.
			main.addView(lodinganim.getView());
			lodinganim.startAnim(500);

		}

		@Override
		protected Void doInBackground(Void... params)throws ArrayIndexOutOfBoundsException {
			HtmlCleaner cleaner =new HtmlCleaner();
			try {
				html = cleaner.clean(new URL(url));
				// If the XPath matches nothing, indexing [0] throws
				// ArrayIndexOutOfBoundsException, which the outer catch turns into the
				// no-connection message.
				cNode = (TagNode) html.evaluateXPath(textX)[0];
				try {
					textX = cNode.getText().toString();
				} catch (IndexOutOfBoundsException e) {
					// запасной источник цитаты
					try {
						// Fallback source: a second site chosen by the same locale test, with its
						// own quote and author paths.
						if(localeName.hashCode() ==ruCode.hashCode()){
							url ="http://www.b2bis.ru/organizer/citatadnia?page=1";
							textX ="//*[@id=\"top\"]/div[5]/div/table/tbody/tr/td[1]/div[2]/div[1]/table/tbody/tr/td/p[1]/span/span";
							autorX ="//*[@id=\"top\"]/div[5]/div/table/tbody/tr/td[1]/div[2]/div[1]/table/tbody/tr/td/div/span[1]";
						}else{
							url ="http://www.brainyquote.com/quotes_of_the_day.html";
							textX ="//div[@class='container']/div[2]/div[1]/div/div[3]/div[1]/div";
							autorX ="//div[@class='container']/div[2]/div[1]/div/div[3]/div[1]/a";
						}
						html = cleaner.clean(new URL(url));
						cNode = (TagNode) html.evaluateXPath(textX)[0];
						// The fallback pages take the node's text, as the first page does.
						textX =cNode.getText().toString();
						cNode = (TagNode) html.evaluateXPath(autorX)[0];
						autorX =cNode.getText().toString();
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} catch (IndexOutOfBoundsException e1) {
						publishProgress();
					} catch (IOException e1) {
						publishProgress();
						e1.printStackTrace();
					} catch (XPatherException e1) {
						e1.printStackTrace();
					}
					// Returning here skips the first page's author lookup below, since autorX now
					// holds either the fallback author or an unmatched path.
					return null;
				}
				// The author lookup runs only after the quote text was read from the first page.
				cNode = (TagNode) html.evaluateXPath(autorX)[0];
				try {
					autorX = cNode.getText().toString();
				} catch (IndexOutOfBoundsException e) {					
					publishProgress();
				}
			} catch (XPatherException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				publishProgress();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IllegalCharsetNameException e) {	
				try {
					if(localeName.hashCode() ==ruCode.hashCode()){
						url ="http://www.b2bis.ru/organizer/citatadnia?page=1";
						textX ="//*[@id=\"top\"]/div[5]/div/table/tbody/tr/td[1]/div[2]/div[1]/table/tbody/tr/td/div";
						autorX ="//*[@id=\"top\"]/div[5]/div/table/tbody/tr/td[1]/div[2]/div[1]/table/tbody/tr/td/div/div/span/span/span";
					}else{
						url ="http://www.brainyquote.com/quotes_of_the_day.html";
						textX ="//div[@class='container']/div[2]/div[1]/div/div[3]/div[1]/div";
						autorX ="//div[@class='container']/div[2]/div[1]/div/div[3]/div[1]/a";
					}
					html = cleaner.clean(new URL(url));
					cNode = (TagNode) html.evaluateXPath(textX)[0];
					textX =cNode.getText().toString();
					cNode = (TagNode) html.evaluateXPath(autorX)[0];
					autorX =cNode.getText().toString();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IndexOutOfBoundsException e1) {
					publishProgress();
				} catch (IOException e1) {
					publishProgress();
					e1.printStackTrace();
				} catch (XPatherException e1) {
					e1.printStackTrace();
				}
			}catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// A failed download of the first page, such as no network, tries the fallback site
				// before printing the original error.
				try {
					if(localeName.hashCode() ==ruCode.hashCode()){
						url ="http://www.b2bis.ru/organizer/citatadnia?page=1";
						textX ="//*[@id=\"top\"]/div[5]/div/table/tbody/tr/td[1]/div[2]/div[1]/table/tbody/tr/td/div";
						autorX ="//*[@id=\"top\"]/div[5]/div/table/tbody/tr/td[1]/div[2]/div[1]/table/tbody/tr/td/div/div/span/span/span";
					}else{
						url ="http://www.brainyquote.com/quotes_of_the_day.html";
						textX ="//div[@class='container']/div[2]/div[1]/div/div[3]/div[1]/div";
						autorX ="//div[@class='container']/div[2]/div[1]/div/div[3]/div[1]/a";

					}
					html = cleaner.clean(new URL(url));
					cNode = (TagNode) html.evaluateXPath(textX)[0];
					textX =cNode.getText().toString();
					cNode = (TagNode) html.evaluateXPath(autorX)[0];
					autorX =cNode.getText().toString();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IndexOutOfBoundsException e1) {
					publishProgress();
				} catch (IOException e1) {
					publishProgress();
					e1.printStackTrace();
				} catch (XPatherException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			return null;
		}



		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			textX ="'"+context.getResources().getString(R.string.re_tabl_life_quoteday)+"' "+context.getResources().getString(R.string.no_inter);
			autorX ="...";
			Toast.makeText(context, "'"+context.getResources().getString(R.string.re_tabl_life_quoteday)+"' "+context.getResources().getString(R.string.no_inter), Toast.LENGTH_SHORT).show();

		}


		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The animation is cancelled before its view is removed from the card.
			lodinganim.cancel();
			main.removeView(lodinganim.getView());
			// The quote is parsed as HTML, so tags and entities in the scraped text are rendered,
			// not shown raw.
			text.setText(TextUtils.concat("      ", Html.fromHtml(textX)));
			autor.setText(autorX);
			// One ten-second fade from transparent to opaque is shared by both views; the author
			// gets it set and the quote view starts it.
			AlphaAnimation AlphaAnim =new AlphaAnimation(0f,1f);
			AlphaAnim.setDuration(10000);
			autor.setAnimation(AlphaAnim);
			text.startAnimation(AlphaAnim);
		}
	}
	/**
	 * Applies a colour to all three text views and a background to the card; the loading drawable
	 * id only affects a ParsQuoteDay whose onPreExecute runs after this call.
	 */
	public void SetThems(int color, int background,int lodingImgID){
		text.setTextColor(color);
		autor.setTextColor(color);
		title.setTextColor(color);
		IDDrawableLoding =lodingImgID;
		this.setBackgroundResource(background);
	}
}
