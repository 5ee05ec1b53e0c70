package com.ixratec.ddbmanager.dao;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.ixratec.ddbmanager.entities.UserDoctorEntity;
import com.ixratec.ddbmanager.entities.UserEntity;
import com.ixratec.ddbmanager.entities.UserLoginEntity;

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
        AmazonDynamoDBClient client;
		public DynamoDBUserDoctorDao(AmazonDynamoDBClient client){
                this.client = client;
				mapper = new DynamoDBMapper(client);
                dictionaryDao = new DynamoDBRangeKeyDictionaryDao(client);
		}

		@Override
		public UserDoctorEntity get(String id) {
			return mapper.load(UserDoctorEntity.class, id);
        }

        @Override
        public UserDoctorEntity getByEmail(String email) {
            UserDoctorEntity doctor = null;
            UserLoginEntity login = mapper.load(UserLoginEntity.class, email);
            if(login != null){
                String id = login.getId();
                doctor = get(id);
            }
            return doctor;
		}

        @Override
        public void update(UserDoctorEntity doctor) {
            UserDoctorEntity old = mapper.load(UserDoctorEntity.class, doctor.getId());
            DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE);
            if(!old.getEmail().equals(doctor.getEmail())){
                UserLoginEntity login = mapper.load(UserLoginEntity.class, old.getEmail());
                if(login != null){
                    mapper.delete(login);
                    mapper.save(new UserLoginEntity(doctor.getEmail(), doctor.getId(), UserEntity.DOCTOR_ROLE));
                }else{
                    login = new UserLoginEntity(doctor.getEmail(), doctor.getId(), UserEntity.DOCTOR_ROLE);
                    mapper.save(login);
                }
			}
            mapper.save(doctor, config);
		}

		@Override
		public void save(UserDoctorEntity doctor) {
            DynamoDBMapperConfig config = new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.CLOBBER);
            mapper.save(doctor, config);
            mapper.save(new UserLoginEntity(doctor.getEmail(), doctor.getId(), UserEntity.DOCTOR_ROLE), config);
            dictionaryDao.addDoctor(doctor.getId());
        }

		@Override
		public void delete(UserDoctorEntity doctor) {
            if(doctor != null) {
				UserLoginEntity login = mapper.load(UserLoginEntity.class, doctor.getEmail());
				if (login != null) {
					mapper.delete(login);
				}
				mapper.delete(doctor);
				Set<String> doctorSet = new HashSet<String>();
				doctorSet.add(doctor.getId());
				dictionaryDao.deleteDoctors(doctorSet);
			}
		}

		@Override
		public void delete(String id) {
			UserDoctorEntity doctor = get(id);
			delete(doctor);
		}

        @Override
        public void deleteByEmail(String email) {
            UserLoginEntity login = mapper.load(UserLoginEntity.class, email);
            if(login != null){
                mapper.delete(login);
				UserDoctorEntity doctor = get(login.getId());
                if(doctor != null) {
					mapper.delete(doctor);
					Set<String> doctorSet = new HashSet<String>();
					doctorSet.add(doctor.getId());
					dictionaryDao.deleteDoctors(doctorSet);
				}
            }
		}

        @Override
        public List<UserDoctorEntity> getDoctors(Set<String> ids) {
            if(ids == null || ids.size() == 0){
                return new ArrayList<UserDoctorEntity>(0);
            }
			LoadEntitiesThread<UserDoctorEntity>  loadDoctors = new LoadEntitiesThread<UserDoctorEntity>(UserDoctorEntity.class, ids, client);
			ExecutorService pool = Executors.newSingleThreadExecutor();
			Future<List<UserDoctorEntity>> doctorsFuture = pool.submit(loadDoctors);
            List<UserDoctorEntity> doctorsList = null;
			try{
				System.out.println("Waiting for doctors");
				while(!doctorsFuture.isDone()){
					Thread.sleep(10);
				}
				doctorsList =  doctorsFuture.get();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				pool.shutdown();
			}
			return doctorsList;
		}
	}
