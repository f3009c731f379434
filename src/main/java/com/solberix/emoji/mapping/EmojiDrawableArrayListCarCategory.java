/*
 * Holds one static list of drawable resource IDs for buildings, landscapes, boats, aircraft, road
 * and rail vehicles, road signs and country flags, filled once by the static initializer when the
 * class is first initialized. Entries are reached by position, so the order of the add calls fixes
 * every index: house is index 0 and in is index 106, giving 107 entries.
 */
package com.solberix.emoji.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class EmojiDrawableArrayListCarCategory  {

    /**
     * The list is public, static and mutable, so every user of the class shares it. An add or
     * remove made elsewhere changes the size and shifts the indices others read.
     */
    static public ArrayList<Integer> emojicars = new ArrayList<Integer>();

    static {

        // Class initialization runs this block once, so the list is not refilled on later use of
        // the class; this first add gives index 0.
        emojicars.add(R.drawable.house);
        emojicars.add(R.drawable.house_with_garden);
        emojicars.add(R.drawable.school);
        emojicars.add(R.drawable.office);
        emojicars.add(R.drawable.post_office);
        emojicars.add(R.drawable.hospital);
        emojicars.add(R.drawable.bank);
        emojicars.add(R.drawable.convenience_store);
        emojicars.add(R.drawable.love_hotel);
        emojicars.add(R.drawable.hotel);
        emojicars.add(R.drawable.wedding);
        emojicars.add(R.drawable.church);
        emojicars.add(R.drawable.department_store);
        emojicars.add(R.drawable.european_post_office);
        emojicars.add(R.drawable.city_sunrise);
        emojicars.add(R.drawable.city_sunset);
        emojicars.add(R.drawable.japanese_castle);
        emojicars.add(R.drawable.european_castle);
        emojicars.add(R.drawable.tent);
        emojicars.add(R.drawable.factory);
        emojicars.add(R.drawable.tokyo_tower);
        emojicars.add(R.drawable.japan);
        emojicars.add(R.drawable.mount_fuji);
        emojicars.add(R.drawable.sunrise_over_mountains);
        emojicars.add(R.drawable.sunrise);
        emojicars.add(R.drawable.stars);
        emojicars.add(R.drawable.statue_of_liberty);
        emojicars.add(R.drawable.bridge_at_night);
        emojicars.add(R.drawable.carousel_horse);
        emojicars.add(R.drawable.rainbow);
        emojicars.add(R.drawable.ferris_wheel);
        emojicars.add(R.drawable.fountain);
        emojicars.add(R.drawable.roller_coaster);
        // Counting from house at 0, ship lands at index 33, and the boat entries run through
        // anchor at index 38.
        emojicars.add(R.drawable.ship);
        emojicars.add(R.drawable.speedboat);
        emojicars.add(R.drawable.boat);
        emojicars.add(R.drawable.sailboat);
        emojicars.add(R.drawable.rowboat);
        emojicars.add(R.drawable.anchor);
        emojicars.add(R.drawable.rocket);
        emojicars.add(R.drawable.airplane);
        emojicars.add(R.drawable.helicopter);
        // steam_locomotive at index 42 starts the land vehicles, which run through trolleybus at
        // index 74.
        emojicars.add(R.drawable.steam_locomotive);
        emojicars.add(R.drawable.tram);
        emojicars.add(R.drawable.mountain_railway);
        emojicars.add(R.drawable.bike);
        emojicars.add(R.drawable.aerial_tramway);
        emojicars.add(R.drawable.suspension_railway);
        emojicars.add(R.drawable.mountain_cableway);
        emojicars.add(R.drawable.tractor);
        emojicars.add(R.drawable.blue_car);
        emojicars.add(R.drawable.oncoming_automobile);
        emojicars.add(R.drawable.car);
        emojicars.add(R.drawable.red_car);
        emojicars.add(R.drawable.taxi);
        emojicars.add(R.drawable.oncoming_taxi);
        emojicars.add(R.drawable.articulated_lorry);
        emojicars.add(R.drawable.bus);
        emojicars.add(R.drawable.oncoming_bus);
        emojicars.add(R.drawable.rotating_light);
        emojicars.add(R.drawable.police_car);
        emojicars.add(R.drawable.oncoming_police_car);
        emojicars.add(R.drawable.fire_engine);
        emojicars.add(R.drawable.ambulance);
        emojicars.add(R.drawable.minibus);
        emojicars.add(R.drawable.truck);
        emojicars.add(R.drawable.train);
        emojicars.add(R.drawable.station);
        emojicars.add(R.drawable.train2);
        emojicars.add(R.drawable.bullettrain_front);
        emojicars.add(R.drawable.bullettrain_side);
        emojicars.add(R.drawable.light_rail);
        emojicars.add(R.drawable.monorail);
        emojicars.add(R.drawable.railway_car);
        emojicars.add(R.drawable.trolleybus);
        // From ticket at index 75 onward the entries are signs and venue symbols rather than
        // vehicles, so the list's name does not bound what it holds.
        emojicars.add(R.drawable.ticket);
        emojicars.add(R.drawable.fuelpump);
        emojicars.add(R.drawable.vertical_traffic_light);
        emojicars.add(R.drawable.traffic_light);
        emojicars.add(R.drawable.warning);
        emojicars.add(R.drawable.construction);
        emojicars.add(R.drawable.beginner);
        emojicars.add(R.drawable.atm);
        emojicars.add(R.drawable.slot_machine);
        emojicars.add(R.drawable.busstop);
        emojicars.add(R.drawable.barber);
        emojicars.add(R.drawable.hotsprings);
        emojicars.add(R.drawable.checkered_flag);
        emojicars.add(R.drawable.crossed_flags);
        emojicars.add(R.drawable.izakaya_lantern);
        emojicars.add(R.drawable.moyai);
        emojicars.add(R.drawable.circus_tent);
        emojicars.add(R.drawable.performing_arts);
        emojicars.add(R.drawable.round_pushpin);
        emojicars.add(R.drawable.triangular_flag_on_post);
        // Country flags start here at index 95 with jp; inserting any line above this one moves
        // every flag to a new index.
        emojicars.add(R.drawable.jp);
        emojicars.add(R.drawable.kr);
        emojicars.add(R.drawable.cn);
        emojicars.add(R.drawable.us);
        emojicars.add(R.drawable.fr);
        emojicars.add(R.drawable.es);
        emojicars.add(R.drawable.it);
        emojicars.add(R.drawable.ru);
        emojicars.add(R.drawable.gb);
        // gb and uk are separate resource IDs at indices 103 and 104, and the list keeps both as
        // distinct entries.
        emojicars.add(R.drawable.uk);
        emojicars.add(R.drawable.de);
        // Last entry, index 106; appending below it is the only edit that leaves every existing
        // index unchanged.
        emojicars.add(R.drawable.in);

    }
}
