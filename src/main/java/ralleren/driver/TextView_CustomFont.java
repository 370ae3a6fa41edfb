/*
 * Applies a font named in XML attributes to a TextView, with bold or italic chosen by a font-type
 * attribute. Every constructor passes through init, which reads the attributes, recycles them and
 * sets the typeface.
 */
package ralleren.driver;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextView_CustomFont extends TextView {

    private int fontType;
    private int defaultDimension = 0;
    private int TYPE_BOLD = 1;
    private int TYPE_ITALIC = 2;
    
    private int fontName;
    
    public TextView_CustomFont(Context context) {
        super(context);
        init(null, 0);
    }

    public TextView_CustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(attrs, 0);
    }

    public TextView_CustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextView_CustomFont, defStyle, 0);

        // index 0: font path, index 1: font type
        String fontName = a.getString(0);
        // A missing font type defaults to 0, which setFontType treats as the normal style.
        fontType = a.getInt(1, defaultDimension);

        a.recycle();
        
        // Without a font name the default typeface stays and the font type has no effect.
        if(fontName != null){
        	setFontType(CabDispatch.getFont(getContext(), fontName));
        }
    }
    
    private void setFontType(Typeface font){
    	if(fontType == TYPE_BOLD){
    		setTypeface(font, Typeface.BOLD);
    	} else if(fontType == TYPE_ITALIC){
    		setTypeface(font, Typeface.ITALIC);
    	} else {
    		setTypeface(font);
    	}
    }
}
