create table ACCESS_LOG_SETTING (
    operUri varchar(255) primary key,
    operProj varchar(100),
    appEnName varchar(100),
    isComponent varchar(10)
);
insert into ACCESS_LOG_SETTING values ('/log/clear', '万维对接', 'wanwei', '0');
