package com.beltenix.pads.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import kotlinx.coroutines.flow.Flow

@Dao
abstract class PackDao {

    @Query("SELECT * FROM content_packs ORDER BY importedAt DESC")
    abstract fun observePacks(): Flow<List<ContentPackEntity>>

    @Query("SELECT * FROM content_packs WHERE id = :id")
    abstract suspend fun pack(id: String): ContentPackEntity?

    @Query("SELECT * FROM pack_guides WHERE packId = :packId ORDER BY position")
    abstract suspend fun guidesOf(packId: String): List<PackGuideEntity>

    /** Every guide from a pack aimed at [audience], newest pack first, in the pack's own order. */
    @Query(
        "SELECT g.* FROM pack_guides g JOIN content_packs p ON p.id = g.packId " +
            "WHERE p.audience = :audience ORDER BY p.importedAt DESC, g.position",
    )
    abstract fun observeGuides(audience: String): Flow<List<PackGuideEntity>>

    /** A guide by id, whatever audience its pack is in. */
    @Query("SELECT * FROM pack_guides WHERE id = :id")
    abstract suspend fun guide(id: Long): PackGuideEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun savePack(entity: ContentPackEntity)

    @Insert
    abstract suspend fun insertGuides(entities: List<PackGuideEntity>)

    @Query("DELETE FROM pack_guides WHERE packId = :packId")
    abstract suspend fun deleteGuidesOf(packId: String)

    @Query("DELETE FROM content_packs WHERE id = :packId")
    abstract suspend fun deletePack(packId: String)

    /** Re-importing a pack replaces it together with all of its guides. */
    @Transaction
    open suspend fun replacePack(pack: ContentPackEntity, guides: List<PackGuideEntity>) {
        // Old guides go first, since the REPLACE in savePack only swaps the content_packs row and
        // would keep guides the new version dropped.
        deleteGuidesOf(pack.id)
        savePack(pack)
        // A guide whose id is already taken aborts the insert, and the transaction then undoes the
        // delete and save too.
        insertGuides(guides)
    }

    @Transaction
    open suspend fun removePack(packId: String) {
        // No foreign key ties guides to their pack, so deleting the pack alone would leave its
        // guides behind.
        deleteGuidesOf(packId)
        deletePack(packId)
    }
}
