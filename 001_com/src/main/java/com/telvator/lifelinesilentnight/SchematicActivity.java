package com.telvator.lifelinesilentnight;

import android.app.Activity;
import android.os.Bundle;

/**
 * The map screen: the ship's schematic. Back returns to the story.
 */
public class SchematicActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schematic);
    }
}
