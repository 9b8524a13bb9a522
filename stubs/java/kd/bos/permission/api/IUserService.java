package kd.bos.permission.api;

import java.util.List;

import kd.bos.permission.model.UserParam;

/** Stand-in for the host platform: the user service. */
public interface IUserService {
    void addOrUpdate(List<UserParam> params);
}
