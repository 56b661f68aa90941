package com.beltenix.pads.data.db

/**
 * The pure SQL for each migration, kept as data rather than inside the `Migration` objects, so that
 * a plain test can run it against a database and check what a migration produces.
 */
object MigrationSql {

    val V1_TO_V2: List<String> = buildList {
        // No new name here is also an old name, so one pass never renames a row twice; a pair
        // whose new name is another pair's old name would make the result depend on pair order.
        val areaRenames = listOf(
            "MORAL" to "CHARACTER",
            "FAMILY" to "HOME",
            "FINANCIAL" to "LIVELIHOOD",
            "HEALTH" to "WELLBEING",
            "CARE" to "COMMUNITY",
        )
        // Areas are stored by name, so each stored old name is rewritten to its new name
        // (CARE becomes COMMUNITY, not CHARACTER) in every table that keeps one.
        for (table in listOf("goals", "habits", "reflections")) {
            for ((old, new) in areaRenames) {
                // Five pairs across three tables make fifteen updates. The quoted values come only
                // from the fixed pairs above, and a category that is not among the old names is
                // left as it is.
                add("UPDATE `$table` SET `category` = '$new' WHERE `category` = '$old'")
            }
        }

        // The resource category 'Five-Point Reset' is renamed to 'Life in View'.
        add(
            "UPDATE `resources` SET `category` = 'Life in View' WHERE `category` = 'Five-Point Reset'",
        )

        // NOT NULL columns need a DEFAULT to be added to a table that already has rows.
        add("ALTER TABLE `goals` ADD COLUMN `horizon` TEXT NOT NULL DEFAULT ''")
        add("ALTER TABLE `habits` ADD COLUMN `cue` TEXT NOT NULL DEFAULT ''")

        // IF NOT EXISTS leaves an existing table of the same name untouched, even if its columns
        // differ from these.
        add(
            "CREATE TABLE IF NOT EXISTS `area_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " `area` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)",
        )
        // Indexes area so notes can be found by area without scanning the whole table.
        add("CREATE INDEX IF NOT EXISTS `index_area_notes_area` ON `area_notes` (`area`)")
        // Keyed by area with no separate id, so each area holds at most one plan.
        add(
            "CREATE TABLE IF NOT EXISTS `steadying_plans` (`area` TEXT NOT NULL, `notice` TEXT NOT NULL," +
                " `action` TEXT NOT NULL, `talkTo` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL," +
                " PRIMARY KEY(`area`))",
        )
        add(
            "CREATE TABLE IF NOT EXISTS `anchors` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " `text` TEXT NOT NULL, `position` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)",
        )
        // The id is not autoincremented, so every insert must supply its own id.
        add(
            "CREATE TABLE IF NOT EXISTS `what_matters` (`id` INTEGER NOT NULL, `statement` TEXT NOT NULL," +
                " `valueWords` TEXT NOT NULL, `roles` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL," +
                " PRIMARY KEY(`id`))",
        )
        add(
            "CREATE TABLE IF NOT EXISTS `words_to_keep` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " `text` TEXT NOT NULL, `source` TEXT NOT NULL, `area` TEXT NOT NULL," +
                " `createdAt` INTEGER NOT NULL)",
        )
        // Keyed by monthKey, so there is at most one picture per month key; every field but
        // updatedAt is TEXT.
        add(
            "CREATE TABLE IF NOT EXISTS `money_pictures` (`monthKey` TEXT NOT NULL," +
                " `comingIn` TEXT NOT NULL, `goingOut` TEXT NOT NULL, `owed` TEXT NOT NULL," +
                " `savingFor` TEXT NOT NULL, `nextStep` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL," +
                " PRIMARY KEY(`monthKey`))",
        )
        add(
            "CREATE TABLE IF NOT EXISTS `season_reviews` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " `label` TEXT NOT NULL, `wentWell` TEXT NOT NULL, `learned` TEXT NOT NULL," +
                " `carryForward` TEXT NOT NULL, `setDown` TEXT NOT NULL, `areaLines` TEXT NOT NULL," +
                " `createdAt` INTEGER NOT NULL)",
        )
        // contactId and sharedAt are the only nullable columns, so a catch-up can have no linked
        // contact and no shared time.
        add(
            "CREATE TABLE IF NOT EXISTS `catch_ups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " `contactId` INTEGER, `contactName` TEXT NOT NULL, `goingWell` TEXT NOT NULL," +
                " `onMyMind` TEXT NOT NULL, `talkAbout` TEXT NOT NULL, `tryNext` TEXT NOT NULL," +
                " `goals` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `sharedAt` INTEGER)",
        )
    }

    /**
     * v2 → v3 adds the two sharing tables. Both are new tables rather than columns on existing rows,
     * so neither statement touches anything already on the device.
     */
    val V2_TO_V3: List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS `sharing_identity` (`id` INTEGER NOT NULL," +
            " `privateKeyset` TEXT NOT NULL, `publicKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL," +
            " PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `shares` (`itemType` TEXT NOT NULL, `itemId` INTEGER NOT NULL," +
            " `remoteId` TEXT NOT NULL, `mentorshipId` TEXT NOT NULL, `recipientId` TEXT NOT NULL," +
            " `recipientName` TEXT NOT NULL, `permission` TEXT NOT NULL, `itemKey` TEXT NOT NULL," +
            " `recipientKeyFp` TEXT NOT NULL, `pushedHash` TEXT NOT NULL, `createdAt` INTEGER NOT NULL," +
            " `seenCommentsAt` INTEGER NOT NULL, PRIMARY KEY(`itemType`, `itemId`))",
    )
    /**
     * v3 → v4 adds signing keys to the identity, sync state to shares, and the summary and
     * content-pack tables.
     *
     * Every added column carries a default, so a row that predates the column reads sensibly rather
     * than as NULL.
     */
    val V3_TO_V4: List<String> = listOf(
        "ALTER TABLE `sharing_identity` ADD COLUMN `signingKeyset` TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE `sharing_identity` ADD COLUMN `signingPublicKey` TEXT NOT NULL DEFAULT ''",

        "ALTER TABLE `shares` ADD COLUMN `syncState` TEXT NOT NULL DEFAULT 'SYNCED'",
        "ALTER TABLE `shares` ADD COLUMN `problem` TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE `shares` ADD COLUMN `remoteVersion` INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE `shares` ADD COLUMN `stateAt` INTEGER NOT NULL DEFAULT 0",

        "CREATE TABLE IF NOT EXISTS `share_summaries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            " `label` TEXT NOT NULL, `fromDay` TEXT NOT NULL, `toDay` TEXT NOT NULL," +
            " `payload` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)",

        "CREATE TABLE IF NOT EXISTS `content_packs` (`id` TEXT NOT NULL, `title` TEXT NOT NULL," +
            " `author` TEXT NOT NULL, `description` TEXT NOT NULL, `version` INTEGER NOT NULL," +
            " `audience` TEXT NOT NULL, `importedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `pack_guides` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            " `packId` TEXT NOT NULL, `category` TEXT NOT NULL, `title` TEXT NOT NULL," +
            " `minutes` INTEGER NOT NULL, `summary` TEXT NOT NULL, `more` TEXT NOT NULL," +
            " `furtherReading` TEXT NOT NULL, `position` INTEGER NOT NULL)",
        "CREATE INDEX IF NOT EXISTS `index_pack_guides_packId` ON `pack_guides` (`packId`)",
    )
}
