-- Stand-in for the host platform's table of the roles each user holds in an org.
create table if not exists t_perm_userrole (
    fid varchar(36) primary key,
    forgid bigint,
    fuserid bigint,
    froleid bigint,
    fisincludesuborg char(1),
    fsource char(1),
    fdimtype varchar(36)
);
