package com.skplanet.fido.uaf.tidclient.combolib;

import com.skplanet.fido.uaf.tidclient.combolib.client.client.ClientActivity;

/** The FIDO client activity under the name the operations' intents address. */
public class ComboActivity extends ClientActivity {
}
