package ua.peltano.timeofbirth;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    /**
     * Within [-1, 1] the background slides at half speed against the page: at position 1 it is
     * shifted by -width/2.
     */
    public void transformPage(View view, float position) {

        if (position >= -1 && position <= 1) {
            View imageView = view.findViewById(R.id.main_backgroundImage);
            // Здесь мы понимаем, на какую величину сдвигать фоновую картинку,
            // когда позиция равна 1, показана новая страница
            // как только позиция меняется, значение смещения стремится к нулю
            imageView.setTranslationX(-position * view.getWidth() / 2f);
        } else {
            // Pages outside the visible range get full opacity back.
            view.setAlpha(1);
        }
    }
}
