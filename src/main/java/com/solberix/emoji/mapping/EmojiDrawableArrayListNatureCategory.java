/*
 * Holds one static list of drawable resource IDs for weather, animals, plants, moon phases, the
 * earth and a few others, filled once by the static initializer on first class initialization.
 * Entries are reached by position, so the order of the add calls fixes each index: sunny is index
 * 0 and squirrel is index 114, giving 115 entries.
 */
package com.solberix.emoji.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class EmojiDrawableArrayListNatureCategory {


    /**
     * The list is shared by every user of the class and open to change. An add or remove made
     * elsewhere changes its size and shifts the indices others depend on.
     */
    static public ArrayList<Integer> emojiNature = new ArrayList<Integer>();

    static {

        // Weather entries come first, from sunny at index 0 through ocean at index 8.
        emojiNature.add(R.drawable.sunny);
        emojiNature.add(R.drawable.umbrella);
        emojiNature.add(R.drawable.cloud);
        emojiNature.add(R.drawable.snowflake);
        emojiNature.add(R.drawable.snowman);
        emojiNature.add(R.drawable.zap);
        emojiNature.add(R.drawable.cyclone);
        emojiNature.add(R.drawable.foggy);
        emojiNature.add(R.drawable.ocean);
        // Animals begin here with cat at index 9 and run to paw_prints at index 70.
        emojiNature.add(R.drawable.cat);
        emojiNature.add(R.drawable.dog);
        emojiNature.add(R.drawable.mouse);
        emojiNature.add(R.drawable.hamster);
        emojiNature.add(R.drawable.rabbit);
        emojiNature.add(R.drawable.wolf);
        emojiNature.add(R.drawable.frog);
        emojiNature.add(R.drawable.tiger);
        emojiNature.add(R.drawable.koala);
        emojiNature.add(R.drawable.bear);
        emojiNature.add(R.drawable.pig);
        emojiNature.add(R.drawable.pig_nose);
        emojiNature.add(R.drawable.cow);
        emojiNature.add(R.drawable.boar);
        emojiNature.add(R.drawable.monkey_face);
        emojiNature.add(R.drawable.monkey);
        emojiNature.add(R.drawable.horse);
        emojiNature.add(R.drawable.racehorse);
        emojiNature.add(R.drawable.camel);
        emojiNature.add(R.drawable.sheep);
        emojiNature.add(R.drawable.elephant);
        emojiNature.add(R.drawable.panda_face);
        emojiNature.add(R.drawable.snake);
        emojiNature.add(R.drawable.bird);
        emojiNature.add(R.drawable.baby_chick);
        emojiNature.add(R.drawable.hatched_chick);
        emojiNature.add(R.drawable.hatching_chick);
        emojiNature.add(R.drawable.chicken);
        emojiNature.add(R.drawable.penguin);
        emojiNature.add(R.drawable.turtle);
        emojiNature.add(R.drawable.bug);
        emojiNature.add(R.drawable.honeybee);
        emojiNature.add(R.drawable.ant);
        emojiNature.add(R.drawable.beetle);
        emojiNature.add(R.drawable.snail);
        emojiNature.add(R.drawable.octopus);
        emojiNature.add(R.drawable.tropical_fish);
        emojiNature.add(R.drawable.fish);
        emojiNature.add(R.drawable.whale);
        // whale and whale2 are distinct resources at indices 47 and 48. The list keeps both, as it
        // does the other numbered pairs such as cow2 and tiger2.
        emojiNature.add(R.drawable.whale2);
        emojiNature.add(R.drawable.dolphin);
        emojiNature.add(R.drawable.cow2);
        emojiNature.add(R.drawable.ram);
        emojiNature.add(R.drawable.rat);
        emojiNature.add(R.drawable.water_buffalo);
        emojiNature.add(R.drawable.tiger2);
        emojiNature.add(R.drawable.rabbit2);
        emojiNature.add(R.drawable.dragon);
        emojiNature.add(R.drawable.goat);
        emojiNature.add(R.drawable.rooster);
        emojiNature.add(R.drawable.dog2);
        emojiNature.add(R.drawable.pig2);
        emojiNature.add(R.drawable.mouse2);
        emojiNature.add(R.drawable.ox);
        emojiNature.add(R.drawable.dragon_face);
        emojiNature.add(R.drawable.blowfish);
        emojiNature.add(R.drawable.crocodile);
        emojiNature.add(R.drawable.dromedary_camel);
        emojiNature.add(R.drawable.leopard);
        emojiNature.add(R.drawable.cat2);
        emojiNature.add(R.drawable.poodle);
        emojiNature.add(R.drawable.paw_prints);
        // bouquet at index 71 starts the plant entries, which end with ear_of_rice at index 90,
        // just before shell at index 91.
        emojiNature.add(R.drawable.bouquet);
        emojiNature.add(R.drawable.cherry_blossom);
        emojiNature.add(R.drawable.tulip);
        emojiNature.add(R.drawable.four_leaf_clover);
        emojiNature.add(R.drawable.rose);
        emojiNature.add(R.drawable.sunflower);
        emojiNature.add(R.drawable.hibiscus);
        emojiNature.add(R.drawable.maple_leaf);
        emojiNature.add(R.drawable.leaves);
        emojiNature.add(R.drawable.fallen_leaf);
        emojiNature.add(R.drawable.herb);
        emojiNature.add(R.drawable.mushroom);
        emojiNature.add(R.drawable.cactus);
        emojiNature.add(R.drawable.palm_tree);
        emojiNature.add(R.drawable.evergreen_tree);
        emojiNature.add(R.drawable.deciduous_tree);
        emojiNature.add(R.drawable.chestnut);
        emojiNature.add(R.drawable.seedling);
        emojiNature.add(R.drawable.blossom);
        emojiNature.add(R.drawable.ear_of_rice);
        emojiNature.add(R.drawable.shell);
        // globe_with_meridians at index 92 starts the sky and earth entries that follow the
        // plants.
        emojiNature.add(R.drawable.globe_with_meridians);
        emojiNature.add(R.drawable.sun_with_face);
        emojiNature.add(R.drawable.full_moon_with_face);
        emojiNature.add(R.drawable.new_moon_with_face);
        // The eight moon phases sit in order, from new_moon at index 96 to waning_crescent_moon at
        // index 103.
        emojiNature.add(R.drawable.new_moon);
        emojiNature.add(R.drawable.waxing_crescent_moon);
        emojiNature.add(R.drawable.first_quarter_moon);
        emojiNature.add(R.drawable.waxing_gibbous_moon);
        emojiNature.add(R.drawable.full_moon);
        emojiNature.add(R.drawable.waning_gibbous_moon);
        emojiNature.add(R.drawable.last_quarter_moon);
        emojiNature.add(R.drawable.waning_crescent_moon);
        emojiNature.add(R.drawable.last_quarter_moon_with_face);
        emojiNature.add(R.drawable.first_quarter_moon_with_face);
        emojiNature.add(R.drawable.moon);
        // The three earth entries sit at indices 107 to 109, after moon, so inserting another
        // phase above them would shift all three.
        emojiNature.add(R.drawable.earth_africa);
        emojiNature.add(R.drawable.earth_americas);
        emojiNature.add(R.drawable.earth_asia);
        emojiNature.add(R.drawable.volcano);
        emojiNature.add(R.drawable.milky_way);
        emojiNature.add(R.drawable.partly_sunny);
        // octocat and squirrel, at indices 113 and 114, fit none of the groups above; their place
        // comes only from their position at the end of the list.
        emojiNature.add(R.drawable.octocat);
        // Final entry; appending below it keeps every earlier index as it is.
        emojiNature.add(R.drawable.squirrel);

    }
}
