package daban.halol.net.photomaker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/** The launcher screen: a Drag holding one image and one text to drag, pinch, rotate and edit. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Drag drag = new Drag(this);
        setContentView(drag);

        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.photo);
        drag.AddDraggableView(image, 20, 20, 200, 100);

        TextView text = new TextView(this);
        text.setText("انقر مرتين للكتابة");
        text.setTextSize(24);
        drag.AddDraggableView(text, 20, 160, 300, 120);
    }
}
