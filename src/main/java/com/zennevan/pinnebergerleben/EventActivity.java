package com.zennevan.pinnebergerleben;

/**
 * The events page of the tile of type 2: the page at "url" under "title", as artikelActivity
 * shows a page without footer.
 */
public class EventActivity extends artikelActivity {
}
