/*
 * Room DAO for the giftcard table: inserts rows, lists them all and deletes one by id; an id that
 * is not present changes nothing.
 */
package data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import entity.GiftCardEntity;

@Dao
public interface GiftCardDao {

	@Insert
	void insert(GiftCardEntity entity);

	@Query("SELECT * FROM giftcard")
	List<GiftCardEntity> getAll();

	@Query("DELETE FROM giftcard WHERE id = :id")
	void deleteById(Integer id);
}
