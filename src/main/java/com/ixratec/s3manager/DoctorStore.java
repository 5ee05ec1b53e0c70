/*
 * Stores doctor profiles and keeps two side records in step with them: a LoginRecord keyed by
 * email that points to the profile id with the doctor role, and a registry of doctor ids held by
 * SimpleIdRegistry. Inserting writes all three, deleting removes all three, and saving a profile
 * moves the login record when the email has changed. Email lookups go through the login record to
 * the profile id. Batches of profiles are loaded on a worker thread by BatchLoader.
 */
package com.ixratec.s3manager;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig.SaveBehavior;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DoctorStore implements DoctorDao {
	private DynamoDBMapper mapper;
	private ItemSetStore idRegistry;
	/**
	 * Kept so that findDoctors can hand the client to BatchLoader.
	 */
	AmazonDynamoDBClient client;

	public DoctorStore(AmazonDynamoDBClient client) {
		this.client= client;
		mapper = new DynamoDBMapper(client);
		idRegistry = new SimpleIdRegistry(client);
		
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DoctorDao#findDoctor(java.lang.String)
	 */
	@Override
	public UserProfile findDoctor(String id) {
		return mapper.load(UserProfile.class, id);
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DoctorDao#findDoctorByEmail(java.lang.String)
	 */
	@Override
	public UserProfile findDoctorByEmail(String email) {
		UserProfile doctor = null;
		LoginRecord login = mapper.load(LoginRecord.class, email);
		if (login != null) {
			String id = login.getId();
			doctor = findDoctor(id);
			
		}
		return doctor;
	}

	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DoctorDao#saveDoctor(com.ixratec.s3manager.UserProfile)
	 */
	@Override
	public void saveDoctor(UserProfile doctor) {
		// also creates email record in case of modified email
		UserProfile old = mapper.load(UserProfile.class, doctor.getId());
		// UPDATE writes the profile's modeled attributes onto the stored item instead of replacing
		// it.
		DynamoDBMapperConfig saveConfig = new DynamoDBMapperConfig(SaveBehavior.UPDATE);
		// Only an email change touches the login record. The old entry is deleted if it exists,
		// and in both branches a new one keyed by the new email is saved, so a login record exists
		// afterwards even when none did before.
		if (old.getEmail().equals(doctor.getEmail()) == false) {
			LoginRecord login = mapper.load(LoginRecord.class, old.getEmail());
			if (login != null) {
				mapper.delete(login);
				login = new LoginRecord(doctor.getEmail(), doctor.getId(),
						BaseUser.DOCTOR_ROLE);
				mapper.save(login);
			} else {
				login = new LoginRecord(doctor.getEmail(), doctor.getId(),
						BaseUser.DOCTOR_ROLE);
				mapper.save(login);
			}
			
		}
		mapper.save(doctor, saveConfig);

	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DoctorDao#insertDoctor(com.ixratec.s3manager.UserProfile)
	 */
	@Override
	public void insertDoctor(UserProfile doctor) {
		DynamoDBMapperConfig saveConfig = new DynamoDBMapperConfig(SaveBehavior.CLOBBER);
		mapper.save(doctor,saveConfig);
		mapper.save(new LoginRecord(doctor.getEmail(), doctor.getId(),
					BaseUser.DOCTOR_ROLE),saveConfig);
		// The id is registered only after both the profile and its login record have been written.
		idRegistry.addDoctorId(doctor.getId());
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DoctorDao#deleteDoctor(com.ixratec.s3manager.UserProfile)
	 */
	@Override
	public void deleteDoctor(UserProfile doctor) {
		if (doctor != null) {
			LoginRecord login = mapper.load(LoginRecord.class, doctor.getEmail());
			if (login != null) {
				mapper.delete(login);
			}
			mapper.delete(doctor);
			
			// The registry removes ids as a set, so the single id is wrapped in one.
			Set<String> doctorSet= new HashSet<String>();
			doctorSet.add(doctor.getId());
			idRegistry.removeDoctorIds(doctorSet);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DoctorDao#removeDoctor(java.lang.String)
	 */
	@Override
	public void removeDoctor(String id) {
		UserProfile doctor = findDoctor(id);

		deleteDoctor(doctor);
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DoctorDao#removeDoctorByEmail(java.lang.String)
	 */
	@Override
	public void removeDoctorByEmail(String email) {
		LoginRecord login = mapper.load(LoginRecord.class, email);
		if (login != null) {
			// The login record is deleted even when no profile exists for its id; the profile and
			// the registry entry are removed only when the profile was found.
			mapper.delete(login);
			UserProfile doctor = findDoctor(login.getId());
			if (doctor != null) {
				mapper.delete(doctor);
				Set<String> doctorSet= new HashSet<String>();
				doctorSet.add(doctor.getId());
				idRegistry.removeDoctorIds(doctorSet);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ixratec.s3manager.DoctorDao#findDoctors(java.util.Set)
	 */
	@Override
	public List<UserProfile> findDoctors(Set<String> ids){
		// Null or empty input returns an empty list without starting a thread.
		if (ids == null || ids.size() == 0) {
			return new ArrayList<UserProfile>(0);
		}

		BatchLoader<UserProfile> loadDoctors = new BatchLoader<UserProfile>(UserProfile.class, ids, client);

		// A single worker thread runs the batch load, and the caller polls it every 10 ms until it
		// is done before reading the result. On any exception the stack trace is printed and null
		// is returned. The pool is shut down in every case, so its thread ends.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		Future<List<UserProfile>> doctorsFuture = pool.submit(loadDoctors);
		List<UserProfile> doctorsList = null;
		try {
			System.out.println("Waiting for doctors");
			while (!doctorsFuture.isDone()) {
				Thread.sleep(10);
			}
			doctorsList = doctorsFuture.get();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			pool.shutdown();
		}
		return doctorsList;

	}
	
}
