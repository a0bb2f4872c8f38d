/*
 * Room DAO for the topup table: inserts a row, reads all rows, and deletes one by id; an id that
 * is not present changes nothing.
 */
package data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import entity.TopUpEntity;

@Dao
public interface TopUpDao {

	@Insert
	void insert(TopUpEntity entity);

	@Query("SELECT * FROM topup")
	List<TopUpEntity> getAll();

	@Query("DELETE FROM topup WHERE id = :id")
	void deleteById(Integer id);
}
