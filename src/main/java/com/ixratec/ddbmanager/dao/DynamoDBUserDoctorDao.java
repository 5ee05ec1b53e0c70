/*
 * Manages doctor accounts across three stores: the UserProfile item keyed by id, a LoginRecord
 * keyed by email that points back to the id with the doctor role, and the dictionary kept by
 * DynamoDBRangeKeyDictionaryDao. Saving writes all three and deleting removes all three. Email
 * lookups go through the LoginRecord to reach the profile. Bulk reads hand the id set to
 * LoadEntitiesThread on a separate thread.
 */
package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.s3manager.BaseUser;
import com.ixratec.s3manager.LoginRecord;
import com.ixratec.s3manager.UserProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DynamoDBUserDoctorDao implements UserDoctorDao {
		private DynamoDBMapper mapper;
        private DictionaryDao dictionaryDao;
        /**
         * Kept so getDoctors can pass the client on to LoadEntitiesThread.
         */
        AmazonDynamoDBClient client;
		public DynamoDBUserDoctorDao(AmazonDynamoDBClient client){
                this.client = client;
				mapper = new DynamoDBMapper(client);
                dictionaryDao = new DynamoDBRangeKeyDictionaryDao(client);
		}

		@Override
		public UserProfile get(String id) {
			return mapper.load(UserProfile.class, id);
        }

        @Override
        public UserProfile getByEmail(String email) {
            UserProfile doctor = null;
            // Two reads: the email gives the LoginRecord, and its id gives the profile. An unknown
            // email returns null without touching the profile table.
            LoginRecord login = mapper.load(LoginRecord.class, email);
            if(login != null){
                String id = login.getId();
                doctor = get(id);
            }
            return doctor;
		}

        @Override
        public void update(UserProfile doctor) {
            // The stored profile is read first so its email can be compared; the login record has
            // to follow the email.
            UserProfile old = mapper.load(UserProfile.class, doctor.getId());
            DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
            // When the email changed, a login record for the new email with the doctor role is
            // saved either way. The old record is deleted only if it was found.
            if(!old.getEmail().equals(doctor.getEmail())){
                LoginRecord login = mapper.load(LoginRecord.class, old.getEmail());
                if(login != null){
                    mapper.delete(login);
                    mapper.save(new LoginRecord(doctor.getEmail(), doctor.getId(), BaseUser.DOCTOR_ROLE));
                }else{
                    login = new LoginRecord(doctor.getEmail(), doctor.getId(), BaseUser.DOCTOR_ROLE);
                    mapper.save(login);
                }
			}
            // UPDATE writes the doctor's modeled attributes onto the existing item instead of
            // replacing the whole item as save does.
            mapper.save(doctor, config);
		}

		@Override
		public void save(UserProfile doctor) {
            DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
            mapper.save(doctor, config);
            mapper.save(new LoginRecord(doctor.getEmail(), doctor.getId(), BaseUser.DOCTOR_ROLE), config);
            // Registers the id in the dictionary after both items are written.
            dictionaryDao.addDoctor(doctor.getId());
        }

		@Override
		public void delete(UserProfile doctor) {
            if(doctor != null) {
				LoginRecord login = mapper.load(LoginRecord.class, doctor.getEmail());
				if (login != null) {
					mapper.delete(login);
				}
				mapper.delete(doctor);
				// deleteDoctors takes a set, so a one-element set is built for this single id.
				Set<String> doctorSet = new HashSet<String>();
				doctorSet.add(doctor.getId());
				dictionaryDao.deleteDoctors(doctorSet);
			}
		}

		@Override
		public void delete(String id) {
			UserProfile doctor = get(id);
			delete(doctor);
		}

        @Override
        public void deleteByEmail(String email) {
            LoginRecord login = mapper.load(LoginRecord.class, email);
            if(login != null){
                // The login record is removed before the profile is loaded, since the profile id
                // is read from it.
                mapper.delete(login);
				UserProfile doctor = get(login.getId());
                if(doctor != null) {
					mapper.delete(doctor);
					Set<String> doctorSet = new HashSet<String>();
					doctorSet.add(doctor.getId());
					dictionaryDao.deleteDoctors(doctorSet);
				}
            }
		}

        @Override
        public List<UserProfile> getDoctors(Set<String> ids) {
            // Null or empty ids return a new empty list without starting a thread.
            if(ids == null || ids.size() == 0){
                return new ArrayList<UserProfile>(0);
            }
			LoadEntitiesThread<UserProfile>  loadDoctors = new LoadEntitiesThread<UserProfile>(UserProfile.class, ids, client);
			ExecutorService pool = Executors.newSingleThreadExecutor();
			Future<List<UserProfile>> doctorsFuture = pool.submit(loadDoctors);
            List<UserProfile> doctorsList = null;
			try{
				System.out.println("Waiting for doctors");
				// Polls every 10 ms until the task finishes, so the get that follows returns at
				// once.
				while(!doctorsFuture.isDone()){
					Thread.sleep(10);
				}
				doctorsList =  doctorsFuture.get();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Shutting down in finally lets the pool thread end whether the load succeeded or
				// threw.
				pool.shutdown();
			}
			return doctorsList;
		}
	}
