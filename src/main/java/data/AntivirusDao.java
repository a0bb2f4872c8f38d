/*
 * Room DAO for the antivirus table: inserts a row, reads every row, and deletes by id, where an
 * unknown id deletes nothing.
 */
package data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import entity.AntivirusEntity;

@Dao
public interface AntivirusDao {

	@Insert
	void insert(AntivirusEntity entity);

	@Query("SELECT * FROM antivirus")
	List<AntivirusEntity> getAll();

	@Query("DELETE FROM antivirus WHERE id = :id")
	void deleteById(Integer id);
}
