/*
 * Shows the skanword game screen: once the base activity is created, it sets the skanword layout
 * and passes the saved state to the inherited init.
 */
package org.torrinex.global.games.skanword;

import android.os.Bundle;
import android.support.annotation.Nullable;

import org.torrinex.global.games.GameActivity;
import org.torrinex.skanwords.R;

public class SkanwordGameActivity extends GameActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_skanword);

		init(savedInstanceState);
	}
}
