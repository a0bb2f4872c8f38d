/*
 * Room DAO for the pin table: inserts a row, reads every row, or deletes the row with a given id.
 */
package data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import entity.PinEntity;

@Dao
public interface PinDao {

	@Insert
	void insert(PinEntity entity);

	@Query("SELECT * FROM pin")
	List<PinEntity> getAll();

	@Query("DELETE FROM pin WHERE id = :id")
	void deleteById(Integer id);
}
